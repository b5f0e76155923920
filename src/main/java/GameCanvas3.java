/*
 * Shows the standings screen between races, and its constructor settles the round just raced for
 * the current game mode. On a mode's first entry, the constructor resets the score, sets the
 * opponent count and draws fresh opponents into the shared players table. On later entries, it
 * advances the round, stores a best time or drops an opponent, and decides whether the game is
 * over. It then builds a ranking of opponents and the player sorted by points, which paint draws
 * as a table; in mode 2 it draws the best and current times instead. The Play command or FIRE
 * leads to the race screen, or to the menu once gameOver is set, after a "Please wait" frame.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas3 extends Canvas implements CommandListener {
    private GameMidlet app;
    public boolean gameOver = false;
    public int width;
    public int height;
    /**
     * While true, paint shows only the wait screen and input is ignored; the constructor clears it
     * once the ranking is ready, and each command or FIRE sets it again before leaving the screen.
     */
    private boolean waiting = true;
    Command playCommand;
    Command exitCommand = new Command("Exit", Command.SCREEN, 1);
    public int lineHeight;
    public Font font = null;
    public Font headerFont;

    /**
     * Best time of the current round in mode 2, decoded from the save store; it is static so it
     * survives from the first entry, where it is loaded, to later entries, where the finished time
     * is compared with it.
     */
    public static int bestTime = 0;

    StringBuffer rowText = new StringBuffer("");
    StringBuffer nameText = new StringBuffer("");

    public static final int HEADER_Y = 32;
    public static final int LABEL_X = 40;
    public static final int NAME_X = 110;
    public static final int LABEL_Y = 40;
    public static final int VALUE_X = 110;

    public static final int NUMBER_X = 30;
    public static final int POINTS_X = 70;

    /**
     * One row per opponent plus one for the player: [0] is the opponent's index into players, or
     * -1 for the player, and [1] is the points used to sort.
     */
    public int[][] ranking = null;
    private static Random random = new Random();

    public GameCanvas3(GameMidlet app) {
        super();
        this.width = getWidth();
        this.height = getHeight();
        headerFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL);
        setFullScreenMode(true);
        this.app = app;
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getHeight();

        // newGame is true on the first entry into a mode: scores and opponents are reset here
        // instead of recording a finished round.
        if (this.app.newGame) {
            this.app.playerScore = 0;
            // Per mode: 0 and 3 start with five and one opponents; 1 also restarts the round
            // counter; 2 races alone against the stored time; 4 picks a start round of 0, 1 or 2
            // with three opponents.
            switch (this.app.gameMode) {
            case 0:
                this.app.opponentCount = 5;
                break;

            case 1:
                this.app.currentRound = 0;
                this.app.opponentCount = 5;
                break;

            case 2:
                byte[] buf = this.app.store.readRecord(3);
                // Record 3 holds two bytes per round, hundreds then units, so bytes 12 and 34 at
                // round 0 give a best time of 1234; the initial pair 99, 99 reads as 9999.
                bestTime = 100 * buf[2 * this.app.currentRound] + buf[2 * this.app.currentRound + 1];
                buf = null;
                this.app.opponentCount = 0;
                break;

            case 3:
                this.app.opponentCount = 1;
                break;

            case 4:
                this.app.currentRound = randomBelow(3);
                this.app.opponentCount = 3;
                break;
            }
            // Runs after opponentCount is set, since fillPlayers fills exactly that many rows.
            fillPlayers();
        } else {
            switch (this.app.gameMode) {
            case 1:
                // Mode 1 runs nine rounds, 0 to 8: after the ninth the game ends and the counter
                // returns to 0 before the state is saved.
                this.app.currentRound++;
                if (this.app.currentRound > 8) {
                    this.gameOver = true;
                    this.app.currentRound = 0;
                }

                this.app.store.saveState();
                break;

            case 2:
                // Only a faster time is written back, split into the same two bytes, e.g. 857 is
                // stored as 8 and 57 in this round's pair.
                if (this.app.elapsedTime < bestTime) {
                    byte[] buf = this.app.store.readRecord(3);
                    buf[2 * this.app.currentRound] = (byte) (this.app.elapsedTime / 100);
                    buf[2 * this.app.currentRound + 1] = (byte) (this.app.elapsedTime % 100);
                    this.app.store.writeRecord(buf, 3);
                    buf = null;
                }

                gameOver = true;
                break;

            case 4:
                // tryInsertPlayer returns true when no opponent is left or the player did not beat
                // the lowest-scoring one, which ends the game; otherwise that opponent was removed
                // and the next round follows.
                if (tryInsertPlayer()) {
                    gameOver = true;
                    break;
                }

                // Rounds step by three, so a start at 1 plays rounds 1, 4 and 7 and ends when the
                // counter reaches 10.
                app.currentRound += 3;

                if (this.app.currentRound > 8) {
                    gameOver = true;
                }
                break;

            // Modes 0 and 3 end after a single race.
            default:
                gameOver = true;
            }
        }
        // Built after the mode switch so its size matches the opponent count left after any
        // removal in mode 4.
        ranking = new int[this.app.opponentCount + 1][2];
        sortRanking();

        waiting = false;

        // Both commands depend on gameOver: while the game goes on Play leads to the race screen,
        // afterwards the first command is labelled Exit and leads to the menu.
        if (!gameOver) {
            playCommand = new Command("Play", Command.SCREEN, 1);
        } else {
            playCommand = new Command("Exit", Command.SCREEN, 1);
        }

        addCommand(playCommand);
        addCommand(exitCommand);
        setCommandListener(this);
    }

    /**
     * Exit returns to the menu; the other command sets newGame false so the next standings screen
     * records a result rather than resetting. Both first draw the wait screen: repaint followed by
     * serviceRepaints forces it onto the display before showScreen builds the next screen.
     */
    public void commandAction(Command c, Displayable s) {
        // Ignored until the constructor finishes, and again once a choice has been made, so a
        // second press cannot start another screen change.
        if (waiting) {
            return;
        }

        if (c == exitCommand) {
            waiting = true;
            repaint();
            serviceRepaints();
            this.app.showScreen(GameMidlet.SCREEN_MENU);
            return;
        }

        waiting = true;
        repaint();
        serviceRepaints();
        this.app.newGame = false;

        if (!gameOver) {
            this.app.showScreen(GameMidlet.SCREEN_RACE);
        } else {
            app.showScreen(GameMidlet.SCREEN_MENU);
        }
    }

    /**
     * For each opponent slot, draws random name indexes until one differs from every earlier slot,
     * then sets points [2] to 0 and fills [3] and [4] with random values. GameData.playerNames
     * needs at least as many names as opponentCount, or the retry loop cannot end.
     */
    public void fillPlayers() {
        for (int i = 0; i < this.app.opponentCount; ++i) {
            // pick a name that no earlier opponent uses
            int retry = 1;
            while (retry != 0) {
                int idx = randomBelow(GameData.playerNames.length);
                retry = 0;
                for (int n = 0; n < i; n++) {
                    if (this.app.players[n][0] == idx) {
                        retry = 1;
                    }
                }
                // The index is stored even when a retry follows; the next pass overwrites it, and
                // the check reads only rows before i.
                this.app.players[i][0] = (byte) idx;
            }

            app.players[i][2] = 0;
            // Slot 0 gets (384 + 0..9) / 4, i.e. 96 to 98, and each later slot two less on
            // average: slot 2 with a roll of 0 gets 368 / 4 = 92.
            app.players[i][3] = (byte) ((96 * 4 - 8 * i + randomBelow(10)) / 4);
            // A value from 30 to 49.
            app.players[i][4] = (byte) (30 + randomBelow(20));
        }
    }

    public void keyPressed(int keyCode) {
        if (waiting) {
            return;
        }
        // FIRE behaves like the Play command.
        if (getGameAction(keyCode) == FIRE) {
            waiting = true;
            repaint();
            serviceRepaints();
            this.app.newGame = false;

            if (!gameOver) {
                this.app.showScreen(GameMidlet.SCREEN_RACE);
            } else {
                app.showScreen(GameMidlet.SCREEN_MENU);
            }
            return;
        }
    }

    public synchronized void paint(Graphics g) {
        if (!waiting) {
            g.setClip(0, 0, width, height);
            g.setColor(0, 0, 80);
            g.fillRect(0, 0, width, height);
            g.setFont(headerFont);
            rowText.setLength(0);
            // Modes 0, 2, 3 and 4 show a fixed title; mode 1 falls to the default, which adds the
            // round as "n/9", or "summary" once the game is over.
            switch (app.gameMode) {
            case 0:
                rowText.append(GameData.modeTitles[0]);
                break;
            case 2:
                rowText.append(GameData.modeTitles[1]);
                break;
            case 3:
                rowText.append(GameData.modeTitles[2]);
                break;
            case 4:
                rowText.append(GameData.modeTitles[3]);
                break;
            default:
                rowText.append(GameData.modeTitles[4]);
                rowText.append(" ");
                if (!gameOver) {
                    rowText.append(app.currentRound + 1);
                    rowText.append("/9");
                } else {
                    rowText.append("summary");
                }
            }

            g.setColor(0, 60, 255);
            g.drawString(rowText.toString(), width / 2, 5, Graphics.HCENTER | Graphics.TOP);
            // the ranking, in every mode but the time chase
            if (app.gameMode != 2) {
                g.setColor(255, 255, 0);
                g.drawString("No", NUMBER_X, HEADER_Y, Graphics.HCENTER | Graphics.TOP);
                // The points column is shown in modes 0, 1 and 4 only, so mode 3 lists places and
                // names alone.
                if (app.gameMode == 0 || app.gameMode == 1 || app.gameMode == 4) {
                    g.drawString("Pts", POINTS_X, HEADER_Y, Graphics.HCENTER | Graphics.TOP);
                }
                g.drawString("Name", NAME_X, HEADER_Y, Graphics.HCENTER | Graphics.TOP);

                g.setColor(255, 255, 255);
                // Three rules: above the header, below it and below the last ranking row; the last
                // one moves with opponentCount, since the table has one more row than there are
                // opponents.
                g.drawLine(0, HEADER_Y - lineHeight / 2, width, HEADER_Y - lineHeight / 2);
                g.drawLine(0, HEADER_Y + lineHeight + lineHeight / 4, width, HEADER_Y + lineHeight + lineHeight / 4);
                g.drawLine(0, HEADER_Y + (3 + this.app.opponentCount) * lineHeight - lineHeight / 4, width, HEADER_Y + (3 + this.app.opponentCount) * lineHeight - lineHeight / 4);
                
                g.setFont(font);
                
                int row;
                // The loop runs opponentCount + 1 times to cover the player's row. With a
                // lineHeight of 12, place 1 is drawn at y 32 + 24 − 6 = 50 and each next place 12
                // pixels lower.
                for (int i = 0; i <= this.app.opponentCount; ++i) {
                    row = (i + 2) * lineHeight;
                    rowText.setLength(0);
                    nameText.setLength(0);
                    
                    // Opponent rows show points and name from the players table in grey; the
                    // player's row, index -1, is red and uses playerScore.
                    if (ranking[i][0] >= 0) {
                        g.setColor(170, 170, 170);
                        rowText.append(Integer.toString(this.app.players[ranking[i][0]][2]));
                        nameText.append(GameData.playerNames[this.app.players[ranking[i][0]][0]]);
                    } else {
                        g.setColor(255, 0, 0);
                        rowText.append(Integer.toString(this.app.playerScore));
                        nameText.append("YOU");
                    }
                    g.drawString(Integer.toString(i + 1), NUMBER_X, HEADER_Y + row - lineHeight / 2, Graphics.HCENTER | Graphics.TOP);
                    
                    if (app.gameMode == 0 || app.gameMode == 1 || app.gameMode == 4) {
                        g.drawString(rowText.toString(), POINTS_X, HEADER_Y + row - lineHeight / 2, Graphics.HCENTER | Graphics.TOP);
                    }
                    
                    g.drawString(nameText.toString(), NAME_X, HEADER_Y + row - lineHeight / 2, Graphics.HCENTER | Graphics.TOP);
                }
            }
            // the time chase: the best time and this run's time
            else {
                g.setColor(170, 170, 170);
                g.drawString("Best time", LABEL_X, LABEL_Y, Graphics.HCENTER | Graphics.TOP);
                g.drawString(Integer.toString(bestTime), VALUE_X, LABEL_Y, Graphics.HCENTER | Graphics.TOP);
                g.setColor(255, 0, 0);
                g.drawString("Your time", LABEL_X, LABEL_Y + font.getHeight(), Graphics.HCENTER | Graphics.TOP);
                rowText.setLength(0);
                // The run's time is shown only once gameOver is set, which in mode 2 is every
                // entry but the first.
                if (gameOver) {
                    rowText.append(Integer.toString(this.app.elapsedTime));
                } else {
                    rowText.append("----");
                }

                g.drawString(rowText.toString(), VALUE_X, LABEL_Y + font.getHeight(), Graphics.HCENTER | Graphics.TOP);
            }
        }
        // the wait screen
        else {
            // Blue "Please wait" on white, drawn between leaving this screen and the next one
            // appearing.
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, width, height);
            g.setColor(255);
            g.setFont(font);
            g.drawString("Please wait", width / 2, height / 2, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * The result lies in 0 to range − 1: a negative remainder is smaller in size than range, so
     * Math.abs brings it into range. range must be positive; 0 raises ArithmeticException.
     */
    static int randomBelow(int range) {
        return Math.abs(random.nextInt() % range);
    }

    /**
     * Keeps width and height, first read in the constructor, in step when the platform reports a
     * new canvas size.
     */
    public void sizeChanged(int w, int h) {
        this.width = w;
        this.height = h;
    }

    /**
     * Fills each opponent's row, then the player's last, then bubble-sorts by points, highest
     * first. A swap needs a strictly lower score, so equal scores keep their order and the player
     * places below opponents with the same points: scores 5 and 3 with the player's 5 sort to
     * opponent 0, player, opponent 1.
     */
    public void sortRanking() {
        for (int i = 0; i < this.app.opponentCount; i++) {
            ranking[i][0] = i;
            ranking[i][1] = this.app.players[i][2];
        }

        ranking[this.app.opponentCount][0] = -1;
        ranking[this.app.opponentCount][1] = this.app.playerScore;

        boolean swapped = true;

        while (swapped) {
            swapped = false;
            for (int i = 0; i < this.app.opponentCount; i++) {
                if (ranking[i][1] < ranking[i + 1][1]) {
                    swapped = true;
                    int k = ranking[i][0];
                    ranking[i][0] = ranking[i + 1][0];
                    ranking[i + 1][0] = k;
                    k = ranking[i][1];
                    ranking[i][1] = ranking[i + 1][1];
                    ranking[i + 1][1] = k;
                }
            }
        }
    }

    /**
     * Finds the opponent with the fewest points, the first on a tie. If the player scored more, it
     * copies the last opponent's row over that one, shrinks opponentCount so that opponent leaves
     * the game, and returns false. It returns true and changes nothing when no opponents remain or
     * the lowest one has at least the player's points.
     */
    public boolean tryInsertPlayer() {

        int idx = 0;
        if (this.app.opponentCount == 0) {
            return true;
        }

        for (int i = 0; i < this.app.opponentCount; i++) {
            if (this.app.players[i][2] < this.app.players[idx][2]) {
                idx = i;
            }
        }

        if (this.app.players[idx][2] >= this.app.playerScore) {
            return true;
        }

        for (int i = 0; i < this.app.players[0].length; i++) {
            this.app.players[idx][i] = this.app.players[this.app.opponentCount - 1][i];
        }

        this.app.opponentCount--;

        return false;
    }
}
