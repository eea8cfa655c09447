import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GemGame extends GameCanvas implements Runnable {
    static {
        // Touches the system font once when the class loads.
        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
    public static final StringBuffer loadGameLabel = new StringBuffer("load game");
    public static final StringBuffer startGameLabel = new StringBuffer("start a new game");
    public static final StringBuffer highscoreLabel = new StringBuffer("highscore");
    public static final StringBuffer rulesLabel = new StringBuffer("rules");
    public static final StringBuffer quitLabel = new StringBuffer("quit");
    public static final StringBuffer vibrationOnLabel = new StringBuffer("vibration on");
    public static final StringBuffer vibrationOffLabel = new StringBuffer("vibration off");
    public static final StringBuffer difficultyLabel = new StringBuffer("set difficulty");
    public static final StringBuffer easyLabel = new StringBuffer("easy");
    public static final StringBuffer normalLabel = new StringBuffer("normal");
    public static final StringBuffer hardLabel = new StringBuffer("hard");
    public static final StringBuffer backLabel = new StringBuffer("back");
    private static final StringBuffer continueLabel = new StringBuffer("continue");
    public static final StringBuffer pausedLabel = new StringBuffer("paused");
    public static final StringBuffer resumeLabel = new StringBuffer("resume");
    public static final StringBuffer giveUpLabel = new StringBuffer("give up");
    public static final StringBuffer saveAndQuitLabel = new StringBuffer("save and quit");
    public static final StringBuffer soundOnLabel = new StringBuffer("sound is on");
    public static final StringBuffer soundOffLabel = new StringBuffer("sound is off");
    public static final StringBuffer gameOverLabel = new StringBuffer("game over");
    public static final StringBuffer outOfTimeLabel = new StringBuffer("out of time");
    public static final StringBuffer gemOverflowLabel = new StringBuffer("gem overflow");
    public static final StringBuffer levelCompletedLabel = new StringBuffer("level completed");
    public static final StringBuffer slashText = new StringBuffer("/");
    public static final StringBuffer pressLeftRightText = new StringBuffer("press left and right");
    public static final StringBuffer returnKeyText = new StringBuffer("or key 5 to return.");
    public static final StringBuffer comboBonusLabel = new StringBuffer("combo bonus");
    public static final StringBuffer[][] rulesPages = {
    	new StringBuffer[]{new StringBuffer(" conquer the ladies"), new StringBuffer(" of your dreams by "), new StringBuffer("the most effective "), new StringBuffer("method: bring them "), new StringBuffer("a lot of jewelery !"), new StringBuffer("give as much as you"), new StringBuffer("can at once. do not"), new StringBuffer("even try with less "), new StringBuffer("than three of them."), new StringBuffer("but do take care of"), new StringBuffer("the passing time...")},
    	new StringBuffer[]{new StringBuffer("you can align the  "), new StringBuffer("falling gems left  "), new StringBuffer("and right with keys"), new StringBuffer("4 and 6. to change "), new StringBuffer("the order of them  "), new StringBuffer("press key 5. quicken"), new StringBuffer("the drop by pressing"), new StringBuffer("key 8. you can see  "), new StringBuffer("how many gems you  "), new StringBuffer("have to gather on the"), new StringBuffer("bottom of the screen.")},
    	new StringBuffer[]{new StringBuffer("the remaining tries"), new StringBuffer("of yours are shown "), new StringBuffer("on the left side of"), new StringBuffer("the screen.you lose"), new StringBuffer("one each time when "), new StringBuffer("you run out of time"), new StringBuffer("or the gems have no"), new StringBuffer("more room on the top"), new StringBuffer("of the screen.but on"), new StringBuffer("every 10th level an"), new StringBuffer("extra life is awarded")},
    	new StringBuffer[]{new StringBuffer("-the explanation of-"), new StringBuffer(" -the special gems- "), new StringBuffer("--------------------"), new StringBuffer("    a stone. try to "), new StringBuffer("           blast it."), new StringBuffer("   blows the adjacent"), new StringBuffer("                gems."), new StringBuffer("    detonates the row"), new StringBuffer("     next to itself."), new StringBuffer("    takes down the"), new StringBuffer("      whole column.")}
    };
    public Random random = new Random();
    private static final int menuSpacing = (startGameLabel.length() * 6 - quitLabel.length() * 6) / 10;
    public boolean running = false;
    public int frameDelay;
    public long frameStart;
    public long frameTime;
    public Graphics graphics;
    public MyMIDlet midlet;
    public int state;
    public short helpPage;
    public int level;
    public int phase;
    public int menuIndex = 1;
    public int batchSize;
    public boolean leftPressed;
    public boolean rightPressed;
    public boolean upPressed;
    public boolean downPressed;
    public boolean selectPressed;
    public boolean backPressed;
    public boolean hidden;
    public int screenHeight;
    public int screenWidth;
    public int centerX;
    public int menuHalfWidth;
    public int boardX;
    public int boardRight;
    public int nightMode;
    public long timeLimit;
    public long timeLeft;
    public int secondsLeft;
    public int lives;
    public int difficulty;
    public int gemGoal;
    public int gemsCleared;
    public boolean levelPending;
    public int cascades;
    public int shownScore;
    public int shownSeconds;
    public int shownGems;
    public int gemKinds;
    public int rank;
    public int score;
    public long levelStart;
    public int fallSpeed;
    public short dropInterval;
    public int specialKinds;
    public int stoneCount;
    public int fillRows;
    public int col;
    public int row;
    public int shift;
    public int comboY;
    public boolean comboShown;
    public long comboEnd;
    public long dropStart;
    public int tileTick;
    public int tilePhase;
    public int babeTick;
    public int babeFrame;
    public int loopCounter;
    public short waveCount;
    public short spawnCount;
    public HighscoreStore highScores;
    public boolean musicOn = false;
    public boolean vibrationOn = false;
    public StringBuffer message = new StringBuffer();
    public StringBuffer scoreText = new StringBuffer();
    public StringBuffer timeText = new StringBuffer();
    public StringBuffer gemText = new StringBuffer();
    public StringBuffer goalText = new StringBuffer();
    public Player music;
    public int[][] grid;
    public int[][] cellFlags;
    public char[] playerName;
    public TiledLayer board;
    public SpriteGroup melts;
    public SpriteGroup gems;
    public SpriteGroup butterflies;
    public SpriteGroup butterflyFlashes;
    public SpriteGroup fireTop;
    public SpriteGroup fireSide;
    public Image menuImage;
    public Image gemsImage;
    public Image dayBackground;
    public Image nightBackground;
    public Image meltImage;
    public Image fontImage;
    public Image barImage;
    public Image hairImage;
    public Image hairNightImage;
    public Image butterflyImage;
    public Image butterflyFlashImage;
    public Image babeLeftImage;
    public Image babeRightImage;
    public Image fireImage;
    public Image endImage;
    public Image[] gemImages;
    public CellQueue[] groupBuffers = new CellQueue[64];
    private int groupDepth = -1;
    public CellQueue landedCells;

    public GemGame(MyMIDlet midlet) {
        super(false);
        this.screenHeight = this.getHeight();
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.graphics = this.getGraphics();
    }

    public final void run() {
        // at most a second, since on some devices full screen mode keeps the height
        for (int wait = 0; wait < 50 && this.getHeight() == this.screenHeight; ++wait) {
            try {
                Thread.sleep(20L);
            } catch (InterruptedException interruptedException) {}
        }
        this.screenHeight = this.getHeight();
        this.screenWidth = this.getWidth();
        this.centerX = this.screenWidth / 2;
        this.boardX = this.centerX - 10 * 4;
        this.boardRight = this.boardX + 10 * 8;
        try {
            while (this.running) {
                this.frameStart = System.currentTimeMillis();
                switch (this.state) {
                    case 0:
                        this.loadSplash();
                        break;
                    case 1:
                        this.runPlaying();
                        this.menuIndex = 1;
                        break;
                    case 2:
                        this.showMainMenu();
                        break;
                    case 3:
                        this.showHighscores();
                        break;
                    case 4:
                        this.showRules();
                        break;
                    case 5:
                        this.difficultyMenu();
                        break;
                    case 6:
                        this.loadSavedGame();
                }
                this.waitFrame();
            }
            this.highScores.close();
            if (this.music != null) {
                this.music.close();
            }
        } catch (Exception ex) {
            this.selectPressed = false;
            ex.printStackTrace();
            this.graphics.setColor(0, 0, 0);
            this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            this.graphics.setColor(255, 255, 255);
            this.graphics.drawString("Sorry, an error has occured.", 0, 0, 0);
            this.graphics.drawString("Please try to reinstall the software.", 0, 20, 0);
            this.graphics.drawString(ex.toString(), 0, 40, 0);
            this.flushGraphics();
        }
        this.midlet.destroyApp(true);
        this.midlet.notifyDestroyed();
    }

    private void runPlaying() {
        while (this.state == 1) {
            this.frameStart = System.currentTimeMillis();
            switch (this.phase) {
                case 1:
                    this.dropGems();
                    break;
                case 2:
                    this.handleMove();
                    break;
                case 4:
                    this.pushRow();
                    break;
                case 5:
                    this.clearMatches();
                    break;
                case 6:
                    this.animateMelt();
                    break;
                case 7:
                    this.dropGemsDown();
                    break;
                case 9:
                    this.startLevel();
                    break;
                case 11:
                    this.showEnding();
                    break;
                case 12:
                    this.showGetReady();
                    break;
                case 20:
                    this.showFailure(1);
                    break;
                case 21:
                    this.showFailure(2);
                    break;
                case 22:
                    this.completeLevel();
            }
            if (this.backPressed | this.hidden) {
                this.backPressed = false;
                this.waitFrame();
                this.showPauseMenu();
            }
            if (this.phase < 9) {
                this.updateTimer();
            }
            if (this.phase != 11) {
                this.drawBackground();
            }
            this.flushGraphics();
            if (this.phase == 3) {
                System.currentTimeMillis();
            }
            this.waitFrame();
        }
        this.clearSprites();
        if (this.phase > 19 || this.phase == 11) {
            this.enterHighscore();
        }
    }

    private void startLevel() {
        if (this.levelPending) {
            switch (this.level) {
                case 1:
                    this.timeLimit = 40 + (this.difficulty * 10 - 10);
                    this.fallSpeed = 1;
                    this.gemGoal = 30;
                    this.fillRows = 3;
                    this.nightMode = 0;
                    this.gemKinds = 4;
                    this.specialKinds = 0;
                    this.stoneCount = 0;
                    this.batchSize = 2;
                    break;
                case 2:
                case 12:
                case 22:
                case 32:
                case 42:
                    this.gemGoal += 5;
                    this.timeLimit += 10;
                    break;
                case 3:
                case 13:
                case 23:
                case 33:
                case 43:
                    this.timeLimit += 15;
                    this.gemGoal += 5;
                    break;
                case 4:
                case 14:
                case 24:
                case 34:
                case 44:
                    if (this.dropInterval > 2) {
                        this.dropInterval /= 2;
                    }
                    break;
                case 5:
                case 15:
                case 25:
                case 35:
                case 45:
                    this.gemGoal += 10;
                    this.timeLimit += 25;
                    this.nightMode = 1;
                    break;
                case 6:
                case 16:
                case 26:
                case 36:
                case 46:
                    this.fillRows = 2;
                    break;
                case 7:
                case 17:
                case 27:
                case 37:
                case 47:
                    this.gemGoal += 10;
                    this.timeLimit += 30;
                    break;
                case 8:
                case 18:
                case 28:
                case 38:
                case 48:
                    if (this.dropInterval > 2) {
                        this.dropInterval /= 2;
                    }
                    this.gemGoal += 5;
                    break;
                case 9:
                case 19:
                case 29:
                case 39:
                case 49:
                    this.timeLimit += 30;
                    this.gemGoal += 15;
                    this.fillRows = 4;
                    break;
                case 10:
                    this.timeLimit = 45 + (this.difficulty * 10 - 10);
                    this.fallSpeed = 1;
                    this.gemGoal = 40;
                    this.fillRows = 1;
                    this.nightMode = 0;
                    this.gemKinds = 5;
                    this.specialKinds = 1;
                    this.dropInterval = 40;
                    this.stoneCount = 0;
                    this.batchSize = 3;
                    break;
                case 11:
                case 21:
                case 31:
                case 41:
                    this.gemGoal += 5;
                    this.timeLimit += 5;
                    break;
                case 20:
                    this.timeLimit = 65 + (this.difficulty * 10 - 10);
                    this.fallSpeed = 1;
                    this.gemGoal = 60;
                    this.fillRows = 2;
                    this.nightMode = 0;
                    this.specialKinds = 2;
                    this.dropInterval = 35;
                    this.gemKinds = 6;
                    this.stoneCount = 0;
                    this.batchSize = 3;
                    break;
                case 30:
                    this.timeLimit = 80 + (this.difficulty * 10 - 10);
                    this.fallSpeed = 2;
                    this.fillRows = 2;
                    this.gemGoal = 70;
                    this.nightMode = 0;
                    this.specialKinds = 3;
                    this.dropInterval = 30;
                    this.gemKinds = 6;
                    this.stoneCount = 2;
                    this.batchSize = 3;
                    break;
                case 40:
                    this.timeLimit = 95 + (this.difficulty * 10 - 10);
                    this.fillRows = 2;
                    this.fallSpeed = 2;
                    this.gemGoal = 90;
                    this.nightMode = 0;
                    this.specialKinds = 4;
                    this.dropInterval = 20;
                    this.gemKinds = 6;
                    this.stoneCount = 5;
                    this.batchSize = 3;
                    break;
                case 50:
                    this.timeLimit = 150;
                    this.fallSpeed = 3;
                    this.fillRows = 3;
                    this.gemGoal = 150;
                    this.specialKinds = 4;
                    this.dropInterval = 10;
                    this.gemKinds = 6;
                    this.stoneCount = 10;
                    this.batchSize = 4;
                    break;
                default:
                    break;
            }
        }
        if (this.levelPending & this.level % 10 == 0) {
            ++this.lives;
        }
        this.fillBoard(this.fillRows);
        this.syncBoardCells();
        this.advanceTileAnimation();
        if (this.specialKinds == 0) {
            this.dropInterval = 1;
        }
        this.gemsCleared = 0;
        this.spawnCount = 1;
        this.waveCount = 1;
        this.babeFrame = 0;
        this.shownScore = -1;
        this.shownSeconds = -1;
        this.shownGems = -1;
        this.cascades = 0;
        this.levelPending = false;
        this.levelStart = System.currentTimeMillis();
        this.updateTimer();
        while (this.landedCells.count != 0) {
            this.landedCells.remove(0);
        }
        this.phase = 12;
        this.message.delete(0, this.message.length());
        this.message.append(new StringBuffer().append("level ").append(this.level).toString());
        this.goalText.delete(0, this.goalText.length());
        this.goalText.append(this.gemGoal);
    }

    private void showGetReady() {
        if (System.currentTimeMillis() - this.levelStart > 1200) {
            if (this.message.charAt(0) != 'g') {
                this.message.delete(0, this.message.length());
                this.message.append("get ready!");
            }
            if (System.currentTimeMillis() - this.levelStart > 2200) {
                this.frameStart = System.currentTimeMillis();
                this.levelStart = System.currentTimeMillis();
                this.phase = 1;
            }
        }
    }

    private void dropGems() {
        this.cascades = 0;
        this.loopCounter = 8;
        while (this.loopCounter-- != 0) {
            if (this.grid[this.loopCounter][0] != 0) {
                this.phase = 20;
                return;
            }
        }
        if (this.spawnCount / (20 + this.level) >= this.waveCount) {
            ++this.waveCount;
            this.phase = 4;
            this.fireTop.add(0, this.boardX, 9 * 10);
            return;
        }
        for (this.row = 3; this.row < 3 + this.batchSize; ++this.row) {
            if (this.specialKinds != 0 & this.spawnCount % this.dropInterval == 0) {
                this.loopCounter = 6 + Math.abs(this.random.nextInt() % this.specialKinds);
            } else {
                this.loopCounter = Math.abs(this.random.nextInt() % this.gemKinds);
            }
            ++this.spawnCount;
            this.gems.add(this.loopCounter, this.boardX + this.row * 10, 0);
        }
        this.dropStart = System.currentTimeMillis();
        this.loopCounter = this.gemsImage.getWidth() / 10;
        while (this.loopCounter-- != 0) {
            this.gems.update();
        }
        this.phase = 2;
    }

    private void handleMove() {
        this.shift = 0;
        if (this.leftPressed) {
            this.shift = -10;
            this.leftPressed = false;
        } else if (this.rightPressed) {
            this.shift = 10;
            this.rightPressed = false;
        } else {
            if (this.downPressed) {
                this.fastDrop();
                return;
            }
            if (this.selectPressed) {
                this.gems.rotateGems();
                this.selectPressed = false;
            }
        }
        if (this.shift != 0) {
            this.gems.shiftGems(this.shift, this.boardX, this.boardRight, this.grid, 10);
        }
        if (System.currentTimeMillis() - this.dropStart > 1500) {
            this.settleGems(this.fallSpeed);
        }
        if (this.gems.count == 0) {
            this.phase = 5;
        }
    }

    private void fastDrop() {
        this.loopCounter = this.gems.sprites[0].getY() % 4;
        if (this.loopCounter == 0) {
            this.settleGems(12);
        } else {
            this.settleGems(this.loopCounter);
        }
        if (this.gems.count == 0) {
            this.phase = 5;
        }
    }

    private void settleGems(int n) {
        while (n != 0) {
            this.gems.settle(this.grid, this.boardX, 10, this.landedCells, 9);
            --n;
        }
        this.syncBoardCells();
    }

    private void clearMatches() {
        for (this.row = 0; this.row < 9; ++this.row) {
            for (this.col = 0; this.col < 8; ++this.col) {
                this.cellFlags[this.col][this.row] = 0;
            }
        }
        for (this.loopCounter = this.landedCells.count; this.loopCounter != 0; this.landedCells.remove(this.loopCounter)) {
            --this.loopCounter;
            this.floodFill(this.landedCells.cells[this.loopCounter].x, this.landedCells.cells[this.loopCounter].y);
        }
        for (this.row = 0; this.row < 9; ++this.row) {
            for (this.col = 0; this.col < 8; ++this.col) {
                if ((this.cellFlags[this.col][this.row] & 2) == 0) continue;
                this.grid[this.col][this.row] = 0;
                this.melts.add(0, this.boardX + this.col * 10, this.row * 10);
            }
        }
        this.syncBoardCells();
        if (this.melts.count > 0) {
            this.phase = 6;
            ++this.cascades;
            return;
        }
        if (this.cascades > 2) {
            this.addComboBonus();
        }
        this.phase = 1;
    }

    private void pushRow() {
        if (this.board.getY() > -10) {
            this.board.setPosition(this.boardX, this.board.getY() - 4);
        } else {
            this.board.setPosition(this.boardX, 0);
            this.row = 0;
            while (this.row != 8) {
                this.col = 8;
                ++this.row;
                while (this.col > 0) {
                    --this.col;
                    this.grid[this.col][this.row - 1] = this.grid[this.col][this.row];
                }
            }
            for (this.col = 8; this.col > 0; this.grid[this.col][8] = Math.abs(this.random.nextInt()) % this.gemKinds + 1) {
                --this.col;
            }
            this.syncBoardCells();
            this.phase = 1;
        }
    }

    private void animateMelt() {
        this.melts.update();
        if (this.melts.sprites[0].getFrame() == 0) {
            this.gemsCleared += this.melts.count;
            if (this.melts.count > 3) {
                for (this.loopCounter = this.melts.count - 2; this.loopCounter != 0; this.score += this.loopCounter) {
                    --this.loopCounter;
                }
            }
            ++this.score;
            this.loopCounter = this.melts.count;
            if (this.vibrationOn & this.loopCounter != 0) {
                Display.getDisplay(this.midlet).vibrate(125 + this.loopCounter * 25);
            }
            while (this.loopCounter != 0) {
                --this.loopCounter;
                if (this.loopCounter == 0) {
                    this.col = this.melts.sprites[0].getX();
                    this.row = this.melts.sprites[0].getY();
                }
                this.melts.remove(this.loopCounter);
            }
            if (this.gemsCleared >= this.gemGoal) {
                this.phase = 22;
                return;
            }
            if (this.butterflies.count < this.butterflies.sprites.length - 1) {
                this.butterflies.add(0, this.col, this.row);
            }
            this.phase = 7;
        }
    }

    private void dropGemsDown() {
        for (this.row = 7; this.row > -1; --this.row) {
            for (this.col = 0; this.col < 8; ++this.col) {
                if (this.grid[this.col][this.row + 1] != 0 || this.grid[this.col][this.row] == 0) continue;
                this.gems.add(this.grid[this.col][this.row] - 1, this.col * 10 + this.boardX, this.row * 10);
                this.grid[this.col][this.row] = 0;
            }
        }
        if (this.gems.count == 0) {
            if (this.cascades > 2) {
                this.addComboBonus();
            }
            this.phase = 1;
        } else {
            this.fastDrop();
        }
    }

    private void addComboBonus() {
        this.score += 10 * this.cascades;
        if (!this.comboShown) {
            this.comboShown = true;
            this.comboY = -7;
        }
    }

    private void showFailure(int kind) {
        --this.lives;
        this.selectPressed = false;
        while (!this.selectPressed) {
            this.frameStart = System.currentTimeMillis();
            if (this.lives == 0) {
                this.drawBackground();
                this.drawText(gameOverLabel, this.centerX, 21, 3);
            }
            switch (kind) {
                case 1:
                    this.drawText(gemOverflowLabel, this.centerX, 57, 3);
                    break;
                case 2:
                    this.drawText(outOfTimeLabel, this.centerX, 57, 3);
            }
            this.flushGraphics();
            this.waitFrame();
        }
        this.selectPressed = false;
        this.clearSprites();
        if (this.lives == 0) {
            this.state = 2;
            this.menuIndex = 1;
        } else {
            this.phase = 9;
        }
        System.gc();
    }

    private void completeLevel() {
        this.dropGemsDown();
        this.score = (int) (this.score + this.timeLeft * this.difficulty);
        ++this.level;
        this.levelPending = true;
        if (this.level > 50) {
            this.phase = 11;
        } else {
            this.phase = 9;
        }
        this.message.delete(0, this.message.length());
        if (this.difficulty != 0) {
            this.message.append(new StringBuffer().append("time bonus:").append(this.timeLeft * this.difficulty).toString());
        }
        while (this.gems.count > 0) {
            this.frameStart = System.currentTimeMillis();
            this.settleGems(2);
            this.drawBackground();
            this.drawText(levelCompletedLabel, this.centerX, 21, 3);
            this.drawText(this.message, this.centerX, 45, 3);
            this.flushGraphics();
            this.waitFrame();
        }
        this.selectPressed = false;
        while (!this.selectPressed) {
            this.frameStart = System.currentTimeMillis();
            this.drawBackground();
            this.drawText(levelCompletedLabel, this.centerX, 21, 3);
            this.drawText(this.message, this.centerX, 45, 3);
            this.flushGraphics();
            this.waitFrame();
        }
        this.selectPressed = false;
        System.gc();
    }

    private void showEnding() {
        this.score += 100 * this.lives;
        try {
            this.endImage = Image.createImage("/s40/endscreen.png");
        } catch (IOException ex) {}
        this.selectPressed = false;
        while (!this.selectPressed) {
            this.frameStart = System.currentTimeMillis();
            this.graphics.drawImage(this.endImage, this.centerX, 0, 17);
            this.message.delete(0, this.message.length());
            this.message.append("congratulations!");
            this.drawText(this.message, this.centerX, 40, 3);
            this.message.delete(0, this.message.length());
            this.message.append("bonus 100 point/lives");
            this.drawText(this.message, this.centerX, 54, 3);
            this.flushGraphics();
            this.waitFrame();
        }
        this.endImage = null;
        this.state = 2;
        this.menuIndex = 1;
        this.selectPressed = false;
        System.gc();
    }

    private void showMainMenu() {
        this.frameStart = System.currentTimeMillis();
        if (this.selectPressed) {
            switch (this.menuIndex) {
                case 0: {
                    this.state = 6;
                    break;
                }
                case 1: {
                    this.state = 5;
                    this.lives = 3;
                    break;
                }
                case 2: {
                    this.vibrationOn = !this.vibrationOn;
                    break;
                }
                case 3: {
                    this.musicOn = !this.musicOn;
                    if (this.musicOn) {
                        try {
                            if (this.music != null) {
                                this.music.start();
                            }
                        } catch (MediaException mediaException) {
                        }
                        break;
                    }
                    this.stopMusic();
                    break;
                }
                case 4: {
                    this.state = 3;
                    break;
                }
                case 5: {
                    this.state = 4;
                    break;
                }
                case 6: {
                    this.running = false;
                }
            }
            this.selectPressed = false;
            this.waitFrame();
        } else if (this.downPressed) {
            if (this.menuIndex < 6) {
                ++this.menuIndex;
                this.downPressed = false;
                this.waitFrame();
            }
        } else if (this.upPressed && this.menuIndex > 0) {
            --this.menuIndex;
            this.upPressed = false;
            this.waitFrame();
        }
        if (this.levelStart + 125 < this.frameStart) {
            this.levelStart = this.frameStart;
            ++this.col;
        }
        this.col %= 4;
        if (this.col == 0) {
            ++this.col;
        }
        this.graphics.setColor(85, 104, 95);
        this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.graphics.drawImage(this.menuImage, this.centerX - this.menuHalfWidth, 0, 0);
        this.graphics.drawImage(this.babeLeftImage, this.centerX - this.menuHalfWidth, this.menuImage.getHeight() - this.babeLeftImage.getHeight(), 0);
        this.graphics.drawImage(this.babeRightImage, this.centerX + this.menuHalfWidth - this.babeLeftImage.getWidth(), this.menuImage.getHeight() - this.babeLeftImage.getHeight(), 0);
        this.graphics.drawRegion(this.gemsImage, 20, this.col * 10, 10, 10, 0, this.centerX - 47, 80, 0);
        this.graphics.drawRegion(this.gemsImage, 10, this.col * 10, 10, 10, 0, this.centerX + 40, 80, 0);
        this.drawText(loadGameLabel, this.centerX, 48, 17);
        this.drawText(startGameLabel, this.centerX, 58, 17);
        if (this.vibrationOn) {
            this.drawText(vibrationOnLabel, this.centerX, 68, 17);
        } else {
            this.drawText(vibrationOffLabel, this.centerX, 68, 17);
        }
        if (this.musicOn) {
            this.drawText(soundOnLabel, this.centerX, 78, 17);
        } else {
            this.drawText(soundOffLabel, this.centerX, 78, 17);
        }
        this.drawText(highscoreLabel, this.centerX, 88, 17);
        this.drawText(rulesLabel, this.centerX, 98, 17);
        this.drawText(quitLabel, this.centerX, 108, 17);
        int offset = Math.abs(this.menuIndex - 1) * menuSpacing;
        this.graphics.drawRegion(this.butterflyImage, this.col / 2 * 14, 0, 14, 14, 0, this.centerX - this.menuHalfWidth + offset, 44 + this.menuIndex * 10, 0);
        this.graphics.drawRegion(this.butterflyImage, this.col / 2 * 14, 0, 14, 14, Sprite.TRANS_MIRROR, this.centerX + this.menuHalfWidth - 14 - offset, 44 + this.menuIndex * 10, 0);
        this.flushGraphics();
        this.waitFrame();
    }

    private void enterHighscore() {
        this.selectPressed = false;
        if (!this.highScores.qualifies(this.score)) {
            return;
        }
        int n = 0;
        while (!this.selectPressed) {
            this.frameStart = System.currentTimeMillis();
            this.graphics.setColor(85, 104, 95);
            this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            this.graphics.drawImage(this.menuImage, this.centerX - this.menuHalfWidth, 0, 0);
            this.message.delete(0, this.message.length());
            this.message.append("highscore!");
            this.drawText(this.message, this.centerX, 48, 1);
            this.message.delete(0, this.message.length());
            this.message.append("enter your name:");
            this.drawText(this.message, this.centerX, 58, 1);
            this.message.delete(0, this.message.length());
            this.message.append(this.score);
            this.drawText(this.message, this.centerX, 98, 1);
            if (this.leftPressed) {
                --n;
                if (n < 0) {
                    n = 2;
                }
                this.leftPressed = false;
            } else if (this.rightPressed) {
                ++n;
                if (n > 2) {
                    n = 0;
                }
                this.rightPressed = false;
            } else if (this.upPressed) {
                this.playerName[n] = (char) (this.playerName[n] + 1);
                if (this.playerName[n] > 'z') {
                    this.playerName[n] = 97;
                }
                this.upPressed = false;
            } else if (this.downPressed) {
                this.playerName[n] = (char) (this.playerName[n] - 1);
                if (this.playerName[n] < 'a') {
                    this.playerName[n] = 122;
                }
                this.downPressed = false;
            }
            this.graphics.setColor(255, 255, 255);
            this.graphics.fillRect(this.centerX - 3 + (n - 1) * 6, 77, 6, 9);
            this.message.delete(0, this.message.length());
            this.message.append(this.playerName);
            this.drawText(this.message, this.centerX, 78, 1);
            this.flushGraphics();
            this.waitFrame();
        }
        this.rank = this.highScores.addEntry(this.score, String.valueOf(this.playerName)) / 2 + 1;
        this.selectPressed = false;
        this.state = 3;
    }

    private void showHighscores() {
        this.selectPressed = false;
        StringBuffer[] lines = new StringBuffer[5];
        String[] entries = this.highScores.entries();
        for (this.row = entries.length; this.row != 0; lines[this.row / 2].append(new StringBuffer().append(entries[this.row]).append(" - ").append(entries[this.row + 1]).toString())) {
            this.row -= 2;
            lines[this.row / 2] = new StringBuffer();
        }
        this.message.delete(0, this.message.length());
        this.message.append("---highscores---");
        while (!this.selectPressed) {
            this.frameStart = System.currentTimeMillis();
            this.graphics.setColor(85, 104, 95);
            this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            this.graphics.drawImage(this.menuImage, this.centerX - this.menuHalfWidth, 0, 0);
            this.graphics.setColor(255, 255, 255);
            this.drawText(this.message, this.centerX, 48, 1);
            if (this.rank != 0) {
                this.graphics.setColor(255, 255, 255);
                this.graphics.drawRect(this.centerX - this.centerX / 2, 56 + this.rank * 10, this.centerX, 9);
            }
            this.row = lines.length;
            while (this.row != 0) {
                --this.row;
                this.drawText(lines[this.row], this.centerX, 68 + this.row * 10, 1);
            }
            this.flushGraphics();
            this.waitFrame();
        }
        this.selectPressed = false;
        this.rank = 0;
        this.state = 2;
        System.gc();
    }

    private void showRules() {
        this.selectPressed = false;
        this.helpPage = 0;
        int n = 0;
        while (!this.selectPressed) {
            this.frameStart = System.currentTimeMillis();
            this.graphics.setColor(85, 104, 95);
            this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            this.row = rulesPages[this.helpPage].length;
            while (this.row > 0) {
                --this.row;
                this.drawText(rulesPages[this.helpPage][this.row], this.centerX, 0 + this.row * 9, 17);
            }
            if (this.helpPage == 3) {
                ++this.col;
                if (this.col > 3) {
                    this.col = 0;
                    n = (n + 1) % 4;
                }
                this.graphics.drawRegion(this.gemsImage, 90, n * 10, 10, 10, 0, this.centerX - 60, 27, 0);
                this.graphics.drawRegion(this.gemsImage, 60, n * 10, 10, 10, 0, this.centerX - 60, 45, 0);
                this.graphics.drawRegion(this.gemsImage, 80, n * 10, 10, 10, 0, this.centerX - 60, 63, 0);
                this.graphics.drawRegion(this.gemsImage, 70, n * 10, 10, 10, 0, this.centerX - 60, 81, 0);
            }
            this.drawText(pressLeftRightText, this.centerX, this.screenHeight - 14 - 4, 17);
            this.drawText(returnKeyText, this.centerX, this.screenHeight - 7 - 2, 17);
            if (this.leftPressed) {
                this.leftPressed = false;
                if (this.helpPage > 0) {
                    --this.helpPage;
                }
            } else if (this.rightPressed) {
                this.rightPressed = false;
                if (this.helpPage < rulesPages.length - 1) {
                    ++this.helpPage;
                }
            }
            this.flushGraphics();
            this.waitFrame();
        }
        this.selectPressed = false;
        this.state = 2;
    }

    private void showPauseMenu() {
        this.stopMusic();
        System.gc();
        long pauseStart = System.currentTimeMillis();
        boolean paused = true;
        this.menuIndex = 0;
        this.board.setVisible(false);
        while (paused) {
            this.frameStart = System.currentTimeMillis();
            if (this.backPressed) {
                paused = false;
                this.backPressed = false;
                try {
                    Thread.sleep(150L);
                } catch (InterruptedException interruptedException) {}
            } else if (this.downPressed) {
                if (this.menuIndex < 4) {
                    ++this.menuIndex;
                }
                this.downPressed = false;
            } else if (this.upPressed) {
                if (this.menuIndex != 0) {
                    --this.menuIndex;
                }
                this.upPressed = false;
            } else if (this.selectPressed) {
                this.selectPressed = false;
                switch (this.menuIndex) {
                    case 0: {
                        paused = false;
                        break;
                    }
                    case 1: {
                        this.musicOn = !this.musicOn;
                        if (this.musicOn) {
                            try {
                                if (this.music != null) {
                                    this.music.start();
                                }
                            } catch (MediaException mediaException) {
                            }
                            break;
                        }
                        this.stopMusic();
                        break;
                    }
                    case 2: {
                        this.vibrationOn = !this.vibrationOn;
                        break;
                    }
                    case 4: {
                        this.saveGame();
                    }
                    // saving also leaves the game, like giving up
                    case 3: {
                        this.clearSprites();
                        this.state = 2;
                        paused = false;
                        break;
                    }
                }
            }
            this.graphics.setColor(152, 184, 205);
            this.graphics.fillRect(this.centerX - 41, 0, 82, 90);
            this.drawText(pausedLabel, this.centerX, 7, 17);
            this.graphics.setColor(202, 214, 235);
            this.graphics.fillRect(this.centerX - 41, 48 + (this.menuIndex - 1) * 10, 82, 7);
            this.drawText(resumeLabel, this.centerX, 38, 17);
            if (this.musicOn) {
                this.drawText(soundOnLabel, this.centerX, 48, 17);
            } else {
                this.drawText(soundOffLabel, this.centerX, 48, 17);
            }
            if (this.vibrationOn) {
                this.drawText(vibrationOnLabel, this.centerX, 58, 17);
            } else {
                this.drawText(vibrationOffLabel, this.centerX, 58, 17);
            }
            this.drawText(giveUpLabel, this.centerX, 68, 17);
            this.drawText(saveAndQuitLabel, this.centerX, 78, 17);
            this.flushGraphics();
            this.waitFrame();
        }
        this.dropStart = System.currentTimeMillis() - 1200;
        this.board.setVisible(true);
        this.menuIndex = 0;
        this.levelStart += System.currentTimeMillis() - pauseStart;
        if (this.musicOn) {
            try {
                this.music.start();
            } catch (Exception exception) {
            }
        }
        System.gc();
    }

    private void loadSplash() {
        this.frameDelay = 1500;
        this.frameStart = System.currentTimeMillis();
        try {
            this.frameStart = System.currentTimeMillis();
            Image image = Image.createImage("/s40/gameever.png");
            this.graphics.setColor(1, 2, 3);
            this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            this.graphics.drawImage(image, this.centerX, this.screenHeight / 2, 3);
            this.flushGraphics();
            this.loadImages();
            this.waitFrame();
            this.frameStart = System.currentTimeMillis();
            image = Image.createImage("/s40/Splash.png");
            this.graphics.setColor(1, 2, 3);
            this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            this.graphics.drawImage(image, this.centerX, this.screenHeight / 2, 3);
            this.flushGraphics();
            this.initGame();
            this.waitFrame();
            System.gc();
            this.frameDelay = 42;
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            ex.printStackTrace();
            this.graphics.setColor(255, 255, 255);
            this.graphics.drawString(ex.getMessage(), 0, 0, 0);
            this.flushGraphics();
            this.midlet.destroyApp(true);
            this.midlet.notifyDestroyed();
        }
        this.state = 2;
    }

    private void waitFrame() {
        // keyPressed calls this on the key thread too, so the wait is worked out once, here
        final long wait = this.frameDelay - (this.frameTime = System.currentTimeMillis() - this.frameStart);
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException interruptedException) {
                this.stopGame();
            }
        }
    }

    private void loadImages() throws IOException {
        this.menuImage = Image.createImage("/s40/menu.png");
        this.gemsImage = Image.createImage("/s40/gems.png");
        this.dayBackground = Image.createImage("/s40/background.png");
        this.nightBackground = Image.createImage("/s40/background2.png");
        this.babeLeftImage = Image.createImage("/s40/menu_babe1.png");
        this.babeRightImage = Image.createImage("/s40/menu_babe2.png");
        this.meltImage = Image.createImage("/s40/melt.png");
        this.fontImage = Image.createImage("/s40/fonts.png");
        this.barImage = Image.createImage("/s40/line.png");
        this.hairImage = Image.createImage("/s40/babe_hair_frames.png");
        this.hairNightImage = Image.createImage("/s40/babe_hair_frames2.png");
        this.butterflyImage = Image.createImage("/s40/butterfly.png");
        this.butterflyFlashImage = Image.createImage("/s40/butterfly_flash.png");
        this.fireImage = Image.createImage("/s40/fire.png");
        this.gemImages = new Image[4];
        this.loopCounter = 4;
        while (this.loopCounter-- != 0) {
            this.gemImages[this.loopCounter] = Image.createImage(this.gemsImage, 0, this.loopCounter * 10, this.gemsImage.getWidth(), 10, 0);
        }
        this.gemImages[0] = this.gemImages[1];
    }

    private void initGame() {
        try {
            this.highScores = new HighscoreStore();
            this.music = Manager.createPlayer(this.getClass().getResourceAsStream("1.mid"), "audio/midi");
            this.music.realize();
            this.music.prefetch();
            this.music.setLoopCount(-1);
        } catch (Exception exception) {
        }
        this.menuHalfWidth = this.menuImage.getWidth() / 2;
        this.playerName = new char[3];
        this.playerName[0] = 'a';
        this.playerName[1] = 'a';
        this.playerName[2] = 'a';
        this.random.setSeed(System.currentTimeMillis());
        this.landedCells = new CellQueue();
        this.loopCounter = 64;
        while (this.loopCounter != 0) {
            --this.loopCounter;
            this.groupBuffers[this.loopCounter] = new CellQueue();
        }
        this.grid = new int[8][9];
        this.cellFlags = new int[8][9];
        this.board = new TiledLayer(8, 9, this.gemsImage, 10, 10);
        this.board.setPosition(this.boardX, 0);
        this.loopCounter = 0;
        while (this.loopCounter != this.gemsImage.getWidth() / 10) {
            this.board.createAnimatedTile(++this.loopCounter);
        }
        this.melts = new SpriteGroup(this.meltImage, 64, 10, 10);
        this.gems = new SpriteGroup(this.gemsImage, 64, 10, 10);
        this.butterflies = new SpriteGroup(this.butterflyImage, 3, 14, 14);
        this.butterflyFlashes = new SpriteGroup(this.butterflyFlashImage, 4, this.butterflyFlashImage.getWidth() / 6, this.butterflyFlashImage.getHeight());
        this.fireTop = new SpriteGroup(this.fireImage, 1, this.fireImage.getWidth(), this.fireImage.getHeight() / 4);
        this.fireSide = new SpriteGroup(Image.createImage(this.fireImage, 0, 0, this.fireImage.getWidth(), this.fireImage.getHeight(), 7), 1, this.fireImage.getHeight() / 4, this.fireImage.getWidth());
        this.advanceTileAnimation();
    }

    private void resetGame() {
        this.levelPending = true;
        this.score = 0;
        this.level = 1;
        // a load with nothing saved starts here too, so the new game gets its lives
        this.lives = 3;
        this.phase = 9;
    }

    private void syncBoardCells() {
        for (this.row = 0; this.row < 9; ++this.row) {
            for (this.col = 0; this.col < 8; ++this.col) {
                this.board.setCell(this.col, this.row, -this.grid[this.col][this.row]);
            }
        }
    }

    private void fillBoard(int rows) {
        this.row = 9;
        while (this.row > 9 - rows - 1) {
            this.col = 8;
            --this.row;
            while (this.col != 0) {
                --this.col;
                this.grid[this.col][this.row] = Math.abs(this.random.nextInt()) % this.gemKinds + 1;
            }
        }
        while (this.row != 0) {
            this.col = 8;
            --this.row;
            while (this.col != 0) {
                --this.col;
                this.grid[this.col][this.row] = 0;
            }
        }
        if (this.stoneCount != 0) {
            for (this.col = this.stoneCount; this.col != 0; this.grid[Math.abs(this.random.nextInt() % 8)][8 - Math.abs(this.random.nextInt() % (rows + 1))] = 10) {
                --this.col;
            }
        }
        this.loopCounter = 3;
        while (this.loopCounter != 0) {
            this.col = Math.abs(this.random.nextInt() % 8);
            this.row = 9 - rows - 1 + Math.abs(this.random.nextInt() % 2);
            if (this.row >= 8) continue;
            while (this.row != 0) {
                this.grid[this.col][this.row] = 0;
                --this.row;
            }
            --this.loopCounter;
        }
    }

    private void drawBackground() {
        this.graphics.setColor(54, 72, 73);
        this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if (this.nightMode == 0) {
            this.graphics.drawImage(this.dayBackground, this.centerX, 0, 17);
        } else {
            this.graphics.drawImage(this.nightBackground, this.centerX, 0, 17);
        }
        this.advanceTileAnimation();
        this.board.paint(this.graphics);
        this.gems.paint(this.graphics);
        this.melts.paint(this.graphics);
        this.drawEffects();
        if (this.shownScore != this.score) {
            this.scoreText.delete(0, this.scoreText.length());
            this.scoreText.append(this.score);
            this.shownScore = this.score;
        }
        this.drawText(this.scoreText, this.centerX - 10, 104, 10);
        if (this.shownSeconds != this.secondsLeft) {
            this.timeText.delete(0, this.timeText.length());
            this.timeText.append(this.secondsLeft);
            this.shownSeconds = this.secondsLeft;
        }
        this.drawText(this.timeText, this.centerX, 98, 17);
        if (this.shownGems != this.gemsCleared) {
            this.gemText.delete(0, this.gemText.length());
            this.gemText.append(this.gemsCleared);
            this.shownGems = this.gemsCleared;
        }
        this.drawText(this.gemText, this.centerX - 34, 120, 24);
        this.drawText(slashText, this.centerX - 26, 120, 24);
        this.drawText(this.goalText, this.centerX - 26, 120, 20);
        if (this.phase == 12) {
            this.drawText(this.message, this.centerX, 45, 17);
        }
        if (this.comboShown) {
            if (this.comboY < 68) {
                this.comboY += 3;
                if (this.comboY >= 68) {
                    this.comboEnd = System.currentTimeMillis() + 1000;
                }
            } else if (this.frameStart > this.comboEnd) {
                this.comboShown = false;
            }
            this.drawText(comboBonusLabel, this.centerX, this.comboY, 17);
        }
    }

    private final void drawEffects() {
        if (++this.babeTick > 5) {
            this.babeTick = 0;
            ++this.babeFrame;
            if (this.babeFrame == 4) {
                this.babeFrame = 0;
            }
        }
        if (this.nightMode == 0) {
            this.graphics.drawRegion(this.hairImage, this.babeFrame * 70, 0, 70, 33, 0, this.centerX - 6, this.dayBackground.getHeight() - this.hairImage.getHeight(), 20);
        } else {
            this.graphics.drawRegion(this.hairNightImage, this.babeFrame * 70, 0, 70, 33, 0, this.centerX - 6, this.nightBackground.getHeight() - this.hairNightImage.getHeight(), 20);
        }
        this.loopCounter = (int) (this.barImage.getWidth() * (this.timeLeft * 100L) / (this.timeLimit * 100L));
        if (this.loopCounter > 0) {
            this.graphics.drawRegion(this.barImage, 0, 0, this.loopCounter, this.barImage.getHeight(), 0, this.centerX - 25, 98, 20);
        }
        this.loopCounter = this.barImage.getWidth() * (this.gemsCleared * 100) / (this.gemGoal * 100);
        if (this.loopCounter > this.barImage.getWidth()) {
            this.loopCounter = this.barImage.getWidth();
        }
        if (this.loopCounter > 0) {
            this.graphics.drawRegion(this.barImage, 0, 0, this.loopCounter, this.barImage.getHeight(), 0, this.centerX - 57, 120, 20);
        }
        this.loopCounter = this.lives;
        while (this.loopCounter != 0) {
            this.graphics.drawRegion(this.butterflyImage, 0, 0, 14, 14, 0, this.boardX - 21, (this.loopCounter - 1) * 14, 0);
            --this.loopCounter;
        }
        if (this.fireTop.count != 0) {
            this.fireTop.update();
            if (this.fireTop.sprites[0].getFrame() == 0) {
                this.fireTop.remove(0);
            }
            this.fireTop.paint(this.graphics);
        }
        if (this.fireSide.count != 0) {
            this.fireSide.update();
            if (this.fireSide.sprites[0].getFrame() == 0) {
                this.fireSide.remove(0);
            }
            this.fireSide.paint(this.graphics);
        }
        this.loopCounter = this.butterflies.count;
        while (this.loopCounter != 0) {
            this.col = this.butterflies.sprites[--this.loopCounter].getX() + (this.centerX + 44 - this.butterflies.sprites[this.loopCounter].getX()) / 16;
            this.row = this.butterflies.sprites[this.loopCounter].getY() + (118 - this.butterflies.sprites[this.loopCounter].getY()) / 8;
            if (this.col > this.centerX + 44 - 16 & this.row > 110) {
                this.butterflyFlashes.add(0, this.butterflies.sprites[this.loopCounter].getX(), this.butterflies.sprites[this.loopCounter].getY());
                this.butterflies.remove(this.loopCounter);
                continue;
            }
            this.butterflies.sprites[this.loopCounter].setPosition(this.col, this.row);
        }
        if (this.babeTick == 0) {
            this.butterflies.update();
        }
        this.butterflies.paint(this.graphics);
        this.butterflyFlashes.paint(this.graphics);
        if (this.babeTick == 0) {
            this.butterflyFlashes.update();
            this.loopCounter = this.butterflyFlashes.count;
            while (this.loopCounter != 0) {
                --this.loopCounter;
                if (this.butterflyFlashes.sprites[this.loopCounter].getFrame() == 0) {
                    this.butterflyFlashes.remove(this.loopCounter);
                    continue;
                }
                this.butterflyFlashes.sprites[this.loopCounter].setPosition(this.butterflyFlashes.sprites[this.loopCounter].getX() - 1, this.butterflyFlashes.sprites[this.loopCounter].getY() + this.random.nextInt() % 3 - 2);
            }
        }
    }

    private void advanceTileAnimation() {
        ++this.tileTick;
        if (this.tileTick == 8) {
            this.tileTick = 0;
            ++this.tilePhase;
            if (this.tilePhase > 3) {
                this.tilePhase = 1;
            }
            this.loopCounter = this.gemsImage.getWidth() / 10;
            this.row = this.loopCounter * this.tilePhase;
            while (this.loopCounter != 0) {
                this.board.setAnimatedTile(-this.loopCounter, this.row + this.loopCounter);
                --this.loopCounter;
            }
            this.loopCounter = this.gemsImage.getWidth() / 10;
            while (this.loopCounter-- != 0) {
                this.gems.update();
            }
            if (this.gems.sprites[0].getFrame() < 10) {
                this.loopCounter = this.gemsImage.getWidth() / 10;
                while (this.loopCounter-- != 0) {
                    this.gems.update();
                }
            }
        }
    }

    private void clearSprites() {
        this.melts.count = 0;
        this.gems.count = 0;
        this.butterflies.count = 0;
        this.butterflyFlashes.count = 0;
    }

    private void difficultyMenu() {
        this.levelStart = System.currentTimeMillis();
        this.selectPressed = false;
        this.difficulty = 1;
        while (!this.selectPressed) {
            this.frameStart = System.currentTimeMillis();
            this.graphics.setColor(85, 104, 95);
            this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            this.graphics.drawImage(this.menuImage, this.centerX - this.menuHalfWidth, 0, 0);
            this.graphics.setColor(255, 255, 255);
            this.drawText(difficultyLabel, this.centerX, 58, 1);
            if (this.downPressed) {
                if (this.difficulty < 3) {
                    ++this.difficulty;
                }
                this.downPressed = false;
            } else if (this.upPressed) {
                if (this.difficulty != 0) {
                    --this.difficulty;
                }
                this.upPressed = false;
            }
            this.graphics.drawRegion(this.butterflyImage, this.col % 2 * 14, 0, 14, 14, 0, this.centerX - 30 - 14, 78 + this.difficulty * 10, 0);
            this.graphics.drawRegion(this.butterflyImage, this.col % 2 * 14, 0, 14, 14, Sprite.TRANS_MIRROR, this.centerX + 30, 78 + this.difficulty * 10, 0);
            if (this.levelStart + 250 < this.frameStart) {
                ++this.col;
                this.levelStart = this.frameStart;
            }
            this.drawText(easyLabel, this.centerX, 78, 1);
            this.drawText(normalLabel, this.centerX, 88, 1);
            this.drawText(hardLabel, this.centerX, 98, 1);
            this.drawText(backLabel, this.centerX, 108, 1);
            this.flushGraphics();
            this.waitFrame();
        }
        this.selectPressed = false;
        if (this.difficulty == 3) {
            this.state = 2;
        } else {
            this.state = 1;
            this.resetGame();
        }
    }

    // flags: 1 centres, 8 aligns right, 2 centres the text vertically
    private void drawText(StringBuffer text, int x, int y, int flags) {
        this.loopCounter = text.length();
        if ((flags & 1) != 0) {
            x -= this.loopCounter * 6 / 2;
        } else if ((flags & 8) != 0) {
            x -= this.loopCounter * 6;
        }
        if ((flags & 2) != 0) {
            y -= 3;
        }
        while (this.loopCounter != 0) {
            --this.loopCounter;
            if (text.charAt(this.loopCounter) == ' ') continue;
            this.graphics.drawRegion(this.fontImage, "0123456789abcdefghijklmnopqrstuvwxyz,.:()!?-/".indexOf(text.charAt(this.loopCounter)) * 6, 0, 6, 7, 0, x + this.loopCounter * 6, y, 20);
        }
    }

    // cell flag bit 1 marks a visited cell, bit 2 a cell to be cleared
    private void floodFill(int col, int row) {
        int groupCount;
        if ((this.cellFlags[col][row] & 1) != 0) {
            return;
        }
        groupCount = 0;
        int cellType = this.grid[col][row];
        this.cellFlags[col][row] |= 1;
        if (cellType == 10) {
            return;
        }
        if (cellType < 7) {
            ++this.groupDepth;
            if (col > 0 && this.grid[col - 1][row] == cellType) {
                if ((this.cellFlags[col - 1][row] & 1) == 0) {
                    this.floodFill(col - 1, row);
                }
                ++groupCount;
                this.groupBuffers[this.groupDepth].add(col - 1, row);
            }
            if (col < 7 && this.grid[col + 1][row] == cellType) {
                if ((this.cellFlags[col + 1][row] & 1) == 0) {
                    this.floodFill(col + 1, row);
                }
                ++groupCount;
                this.groupBuffers[this.groupDepth].add(col + 1, row);
            }
            if (row > 0 && this.grid[col][row - 1] == cellType) {
                if ((this.cellFlags[col][row - 1] & 1) == 0) {
                    this.floodFill(col, row - 1);
                }
                ++groupCount;
                this.groupBuffers[this.groupDepth].add(col, row - 1);
            }
            if (row < 8 && this.grid[col][row + 1] == cellType) {
                if ((this.cellFlags[col][row + 1] & 1) == 0) {
                    this.floodFill(col, row + 1);
                }
                ++groupCount;
                this.groupBuffers[this.groupDepth].add(col, row + 1);
            }
            if (groupCount > 1) {
                this.cellFlags[col][row] |= 2;
                for (int i = 0; i < this.groupBuffers[this.groupDepth].count; ++i) {
                    this.cellFlags[this.groupBuffers[this.groupDepth].cells[i].x][this.groupBuffers[this.groupDepth].cells[i].y] |= 2;
                }
            }
            this.groupBuffers[this.groupDepth].count = 0;
            --this.groupDepth;
            return;
        }
        if (cellType == 7) {
            for (this.row = -1; this.row < 2; ++this.row) {
                for (this.col = -1; this.col < 2; ++this.col) {
                    if (col + this.col <= -1 | col + this.col >= 8 | row + this.row <= -1 | row + this.row >= 9 || this.grid[col + this.col][row + this.row] == 0) continue;
                    this.cellFlags[col + this.col][row + this.row] |= 2;
                }
            }
        } else if (cellType == 9) {
            this.fireTop.add(0, this.boardX, row * 10);
            this.col = 8;
            this.row = row;
            while (this.col > 0) {
                --this.col;
                if (this.grid[this.col][this.row] != 0) {
                    this.cellFlags[this.col][this.row] |= 2;
                }
            }
        } else if (cellType == 8) {
            this.fireSide.add(0, this.boardX + col * 10, 0);
            this.col = col;
            this.row = 8;
            while (this.row >= 0) {
                if (this.grid[this.col][this.row] != 0) {
                    this.cellFlags[this.col][this.row] |= 2;
                }
                --this.row;
            }
        }
    }

    private void updateTimer() {
        this.timeLeft = this.timeLimit - (System.currentTimeMillis() - this.levelStart) / 1000;
        this.secondsLeft = (int) this.timeLeft;
        if (this.secondsLeft < 0) {
            this.secondsLeft = 0;
            this.phase = 21;
        }
    }

    private final void stopMusic() {
        try {
            if (this.music != null) {
                this.music.stop();
            }
        } catch (MediaException mediaException) {
        }
    }

    public final void keyPressed(int keyCode) {
        this.handleKey(keyCode, true);
        this.waitFrame();
    }

    public final void keyReleased(int keyCode) {
        this.handleKey(keyCode, false);
    }

    public final void keyRepeated(int keyCode) {
        this.handleKey(keyCode, true);
    }

    private void handleKey(int keyCode, boolean pressed) {
        if (keyCode == -202) {
            this.backPressed = pressed;
        }
        switch (this.getGameAction(keyCode)) {
            case UP: {
                this.upPressed = pressed;
                break;
            }
            case LEFT: {
                this.leftPressed = pressed;
                break;
            }
            case RIGHT: {
                this.rightPressed = pressed;
                break;
            }
            case DOWN: {
                this.downPressed = pressed;
                break;
            }
            case FIRE: {
                this.selectPressed = pressed;
                break;
            }
            case GAME_A: {
                this.backPressed = pressed;
            }
        }
        if (keyCode == KEY_STAR) {
            this.backPressed = pressed;
        }
        if (keyCode == -5) {
            this.selectPressed = pressed;
        }
    }

    public final void hideNotify() {
        this.hidden = true;
        if (this.musicOn) {
            try {
                if (this.music != null) {
                    this.music.stop();
                }
            } catch (MediaException mediaException) {
            }
        }
    }

    public final void showNotify() {
        this.hidden = false;
        if (this.musicOn) {
            try {
                if (this.music != null) {
                    this.music.start();
                }
            } catch (MediaException mediaException) {
            }
        }
    }

    public final void startGame() {
        this.running = true;
        Thread thread = new Thread(this);
        thread.start();
    }

    public final void stopGame() {
        this.running = false;
    }

    private void loadSavedGame() {
        try {
            this.resetGame();
            String str = this.highScores.loadData();
            this.col = str.indexOf("/");
            int savedLevel = Integer.parseInt(str.substring(0, this.col));
            this.loopCounter = str.indexOf("/", this.col + 1);
            this.score = Integer.parseInt(str.substring(this.col + 1, this.loopCounter));
            this.col = str.indexOf("/", this.loopCounter + 1);
            int savedLives = Integer.parseInt(str.substring(this.loopCounter + 1, this.col));
            this.loopCounter = str.indexOf("/", this.col + 1);
            this.difficulty = Integer.parseInt(str.substring(this.col + 1, this.loopCounter));
            this.level = savedLevel / 10 * 10;
            if (this.level == 0) {
                ++this.level;
            }
            // replay the level setups from the last tenth level up to the saved one
            while (true) {
                this.startLevel();
                if (this.level == savedLevel) {
                    break;
                }
                ++this.level;
                this.levelPending = true;
            }
            this.lives = savedLives;
        } catch (Exception ex) {
        } finally {
            this.state = 1;
        }
    }

    private void saveGame() {
        try {
            this.message.delete(0, this.message.length());
            this.score -= 20;
            if (this.score < 1) {
                this.score = 0;
            }
            this.message.append(this.level);
            this.message.append("/");
            this.message.append(this.score);
            this.message.append("/");
            this.message.append(this.lives);
            this.message.append("/");
            this.message.append(this.difficulty);
            this.message.append("/");
            this.highScores.saveData(this.message.toString().getBytes());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
