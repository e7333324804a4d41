import javax.microedition.lcdui.Graphics;

/**
 * An object on the map, built by GameCanvas.loadMap: a character to talk to (kind 0, met by
 * facing it and pressing 5) or a cell that acts when the hero steps on it (kind 1). Its script
 * shows its messages one by one, then sets its events in dataFlags, then runs its actions.
 *
 * Actions are five bytes: a code and four arguments.
 * 1 level, x, y: go to that level with the hero at cell x, y (a level past 9 returns to the title)
 * 2 enemy, enemy, enemy: a fixed battle against the enemy ids of 3 and up
 * 3 item, amount: give items
 * 4 member: that party member joins
 * 5 x, y: walk the hero up to the cell x, y, where it presses 5 by itself
 */
public final class BattleUnit {

    public byte kind;
    public int x;
    public int y;
    public int spriteId;
    /** Cells given by the map file; nothing moves the object along them yet. */
    public short[][] waypoints;
    /** Conditions: a dataFlags index and the value it must hold for the object to be active. */
    public short[][] triggers;
    public String[] messages;
    public byte[] messageIcons;
    public short[] eventIds;
    public short[] eventValues;
    public byte[][] actions;
    public int[] appearance;
    public int[] extra;
    public int scriptId;
    public GameCanvas canvas;

    private int waypointCount;
    private int triggerCount;
    private int messageCount;
    private int eventCount;
    private int actionCount;
    /** The next step of the running script. */
    private int step;

    public void addWaypoint(int cellX, int cellY) {
        waypoints[waypointCount][0] = (short) cellX;
        waypoints[waypointCount++][1] = (short) cellY;
    }

    public void addTrigger(int flag, int value) {
        triggers[triggerCount][0] = (short) flag;
        triggers[triggerCount++][1] = (short) value;
    }

    public void addMessage(String text, int icon) {
        messages[messageCount] = text;
        messageIcons[messageCount++] = (byte) icon;
    }

    public void addEvent(int flag, int value) {
        eventIds[eventCount] = (short) flag;
        eventValues[eventCount++] = (short) value;
    }

    public void addAction(int code, int a, int b, int c, int d) {
        actions[actionCount++] = new byte[] {(byte) code, (byte) a, (byte) b, (byte) c, (byte) d};
    }

    public void setAppearance(int a, int b, int c) {
        appearance = new int[] {a, b, c};
    }

    public void setExtra(int a, int b, int c) {
        extra = new int[] {a, b, c};
    }

    public void attach(GameCanvas owner) {
        canvas = owner;
    }

    public boolean isActive(GameCanvas game) {
        for (int i = 0; i < triggers.length; i++) {
            if (game.dataFlags[triggers[i][0]] != triggers[i][1]) {
                return false;
            }
        }
        return true;
    }

    /** Starts the script; the caller has put this object's index into objectIndex. */
    public void activate(GameCanvas game, Graphics g) {
        step = 0;
        game.dialogOpen = true;
    }

    /** Called every frame while dialogOpen is set: takes the script's next step. */
    public void draw(GameCanvas game, Graphics g) {
        if (game.messageOpen || game.screenState != 2) {
            return;
        }
        int s = step++ - messages.length;
        if (s < 0) {
            game.appendText(messages[s + messages.length], messageIcons[s + messages.length]);
            return;
        }
        if (s == 0) {
            for (int i = 0; i < eventIds.length; i++) {
                game.dataFlags[eventIds[i]] = (byte) eventValues[i];
            }
        }
        if (s < actions.length && !act(game, actions[s])) {
            return;
        }
        game.dialogOpen = false;
    }

    /** Runs one action; false while the script goes on after it. */
    private boolean act(GameCanvas game, byte[] action) {
        switch (action[0]) {
            case 1:
                game.anchorX = action[2];
                game.anchorY = action[3];
                game.loadMap(action[1]);
                return true;
            case 2:
                game.resetBattle();
                for (int i = 1; i < 5; i++) {
                    if (action[i] >= 3) {
                        game.addEnemy(action[i]);
                    }
                }
                game.startBattle();
                break;
            case 3:
                game.itemCounts[action[1]][0] += action[2];
                break;
            case 4:
                game.partyStats[action[1]][0] = 1;
                break;
            case 5:
                GameCanvas.walkTargetX = action[1];
                GameCanvas.walkTargetY = action[2];
                game.loadMap(99);
                break;
            default:
                break;
        }
        return false;
    }
}
