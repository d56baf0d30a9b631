package unnamed;

public final class GameSession {

    public long startTime;
    public MoveSender screen;
    public byte state;
    public byte player;
    public String title;
    public int score;
    public boolean multiplayer;
    public String remoteName;
    public String serverAddress;
    public int timeoutMs;
    public int maxRetries;
    public GameModel controller;
    public Object setupData;
    public Transferable outgoing;

    public GameSession() {
        // -1 stands for a start time not yet set.
        startTime = -1L;
        state = 0;
        player = 0;
        score = 0;
        multiplayer = true;
        // The timeout and retry limit both start at 666.
        timeoutMs = 666;
        maxRetries = 666;
    }

    public final String toString() {
        return super.toString();
    }

    /**
     * Stops and drops the current screen, then collects garbage. A second call does nothing.
     */
    public final void releaseScreen() {
        if (screen != null) {
            screen.stop();
            screen = null;
            System.gc();
        }
    }
}
