package unnamed;

public final class GameSession {

    public long startTime;
    public MoveSender poller;
    public byte gameId;
    public byte player;
    public String title;
    public int moveTimeLimit;
    public boolean multiplayer;
    public String playerName;
    public String opponentName;
    public int firstMove;
    public int opponentRating;
    public GameModel controller;
    public Object setupData;
    public Transferable outgoing;

    public GameSession() {
        // -1 stands for a start time not yet set.
        startTime = -1L;
        gameId = 0;
        player = 0;
        moveTimeLimit = 0;
        multiplayer = true;
        // The first-move flag and the opponent's rating both start at 666.
        firstMove = 666;
        opponentRating = 666;
    }

    public final String toString() {
        return super.toString();
    }

    /**
     * Stops and drops the game's poll sender, then collects garbage. A second call does nothing.
     */
    public final void releasePoller() {
        if (poller != null) {
            poller.stop();
            poller = null;
            System.gc();
        }
    }
}
