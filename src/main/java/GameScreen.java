/*
 * Runs a memory quiz mini-game of twelve rounds: setupRound lays out a few symbols on a grid,
 * shows them briefly, then hides them and asks one of four multiple-choice questions. Each frame
 * handleInput, update and paint each switch on state (playing, pause menu, results), and while
 * playing on step (memorize, answer, show result). Correct answers add points both to the total
 * and to one of four category scores chosen by round % 4. After the last round, finishGame either
 * turns the category scores into player level gains shown on a gauge, or only shows the score and
 * keeps the best one.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScreen {
    /**
     * Shared game object supplying input, random numbers, drawing helpers, the player and the
     * profile.
     */
    private Level game;
    private SpriteManager sprites;
    /**
     * 0 while rounds run, 1 while the pause menu opened by openMenu is shown, 2 on the results
     * screen set by finishGame.
     */
    public int state;
    private int cellWidth;
    private int cellHeight;
    private int gridTop;
    private int round;
    /**
     * Set by paint each frame from the panel position and read by the question drawers, so they
     * depend on paint having computed it first.
     */
    private int textY;
    /**
     * Update calls left in the memorize phase; setupRound sets it to 24.
     */
    private int showTimer;
    /**
     * Points per symbol set, indexed by symbolSet, so each of the four entries collects three of
     * the twelve rounds; finishGame turns them into level gains.
     */
    private short[] categoryScores;
    private int score;
    /**
     * Difficulty from 0 to 6; each round has level + 3 cells.
     */
    private int level;
    /**
     * Slot of options holding the correct answer; shuffleOptions moves the answer there and
     * handleInput compares cursor with it.
     */
    private int answerIndex;
    private int cursor;
    /**
     * 0 to 3, choosing both the option builder in setupRound and the drawer in paint.
     */
    private int questionType;
    private int targetCell;
    private int targetSymbol;
    private int symbolKinds;
    /**
     * Symbol on the most cells, kept unique by setupRound's handling of the last cell.
     */
    private int commonSymbol;
    // 每个格子：高4位为位置，低4位为符号
    private byte[] cells;
    /**
     * round % 4; selects sprite resource 370 + symbolSet and the categoryScores entry.
     */
    private byte symbolSet;
    /**
     * Three answer choices: a symbol id in the low four bits, or a plain count for question type
     * 1.
     */
    private byte[] options;
    private String[] questions;
    /**
     * 0 while symbols are shown, 1 while the player picks an answer, 2 while the verdict is shown.
     */
    private int step;
    private int resultTimer;
    /**
     * 0 for a correct answer, 1 for a wrong one; drawn as frame 2 + resultMark.
     */
    private byte resultMark;
    private boolean canContinue;
    /**
     * Set to 1 by the cheat action; update then ends the game when the current round's result
     * finishes.
     */
    private int skipRequested;

    // 构造函数，初始化游戏屏幕
    public GameScreen() {
        try {
            game = GameCanvasBase.getInstance();
            sprites = game.sceneManager;
            questions = ((TextResource) this.sprites.getResource(330)).getTexts();
            commonSymbol = 0;
            symbolKinds = 0;
            resultMark = 0;
            answerIndex = 0;
            symbolSet = 0;
            targetCell = 0;
            targetSymbol = 0;
            questionType = 0;
            cursor = 0;
            showTimer = 0;
            skipRequested = 0;
            // Starting level comes from the player's average stat: minus 30, clamped to 0..40,
            // divided by 10, so an average of 57 gives 27 and level 2, and 90 gives level 4. The
            // other path uses chosenIndex doubled.
            if (game.pendingIndex == 0) {
                int stat = this.game.player.getAverageStat(0) - 30;
                if (stat < 0) {
                    stat = 0;
                }
                if (stat > 40) {
                    stat = 40;
                }
                level = stat / 10;
            } else {
                level = game.chosenIndex << 1;
            }
            options = Level.newByteArray(3);
            // Runs before round is assigned below and reads its field default of 0, so the first
            // round uses symbol set 0.
            setupRound(level);
            step = 0;
            cellWidth = 28;
            cellHeight = 28;
            resultTimer = 0;
            round = 0;
            state = 0;
            categoryScores = Level.newShortArray(4);
            score = 0;
            canContinue = false;
        } catch (Exception e) {
            e.printStackTrace();
            while (true)
                ;
        }
    }

    // 处理玩家的输入操作
    public final void handleInput() {
        switch (this.state) {
            case 0:
                // Back or menu actions pause the game before any answer input is looked at.
                if (this.game.pressedAction == 2 || this.game.pressedAction == 20) {
                    this.openMenu();
                    break;
                }

                if (this.game.pressedAction == 10 && this.game.cheatEnabled) {
                    skipRequested = 1;
                }

                // Only step 1 takes answer input; memorize and result steps ignore it.
                switch (step) {
                    case 0:
                        break;
                    case 1:
                        switch (this.game.pressedAction) {
                            case 5:
                                // Cursor wraps around the three options in both directions.
                                --cursor;
                                if (cursor < 0) {
                                    cursor = options.length - 1;
                                }
                                break;
                            case 6:
                                ++cursor;
                                if (cursor > options.length - 1) {
                                    cursor = 0;
                                }
                                break;
                            case 7:
                                // A correct answer is worth 120 + level * 40, e.g. 200 at level 2
                                // and 360 at level 6, added both to this symbol set's category and
                                // to the total.
                                if (cursor == answerIndex) {
                                    resultMark = 0;
                                    categoryScores[symbolSet] += 120 + level * 40;
                                    score += 120 + level * 40;
                                } else {
                                    resultMark = 1;
                                }
                                // Step 2 hands control to update, which shows the verdict for a
                                // while and then starts the next round.
                                step = 2;
                        }
                    case 2:
                }
                break;
            case 1:
                game.handlePauseMenu(2);
                break;
            case 2:
                // The results screen has two modes: with pendingIndex 0 a gauge of level gains,
                // otherwise a score box.
                if (game.pendingIndex == 0) {
                    if (this.game.pressedAction == 2 || this.game.pressedAction == 20) {
                        this.game.setState(20);
                    }

                    // Continue is accepted only after update has finished the result gauge.
                    if ((this.game.pressedAction == 7 || this.game.pressedAction == 15)
                            && canContinue) {
                        this.game.setState(20);
                    }
                } else if (this.game.pressedAction == 2
                        || this.game.pressedAction == 20) {
                    // The best score is kept as a short in profile slot 1 and replaced only when
                    // beaten; this write happens on exit, after paint has already compared against
                    // the old value.
                    if (score > game.profile.getShortAt(1)) {
                        game.profile.setShortAt(1, (short) score);
                    }

                    game.exitRequested = false;
                    this.game.setState(8);
                }
        }

    }

    // 更新游戏逻辑
    public final void update() {
        switch (state) {
            case 0:
                switch (step) {
                    case 0:
                        // Memorize phase counts down the 24 updates set by setupRound, then hides
                        // the symbols by moving to step 1.
                        --showTimer;
                        if (showTimer <= 0) {
                            step = 1;
                        }
                    case 1:
                    default:
                        break;
                    case 2:
                        // The verdict stays on screen for 9 updates before the round advances.
                        ++resultTimer;
                        if (resultTimer > 8) {
                            resultTimer = 0;
                            ++round;
                            // The skip flag is only checked here, after a round's result has been
                            // shown.
                            if (skipRequested == 1) {
                                finishGame();
                                return;
                            }

                            // round counts finished rounds, so finishing round 12 ends the game.
                            if (round > 11) {
                                finishGame();
                                return;
                            }

                            // Difficulty rises after every fourth round, i.e. when round reaches 4
                            // and 8, capped at 6.
                            if (round % 4 == 0) {
                                ++level;
                                if (level > 6) {
                                    level = 6;
                                }
                            }

                            // Uses the incremented round, so the next round moves to the next
                            // symbol set.
                            setupRound(level);
                        }
                }
            // The playing case falls through to here and stops.
            case 1:
            default:
                break;
            case 2:
                if (game.pendingIndex == 0) {
                    // Polled every update so the result gauge animates; continue waits until it is done.
                    canContinue = game.stepGauge();
                }
        }

    }

    // 游戏结束时的结算处理
    private void finishGame() {
        // Only the pendingIndex 0 mode feeds results into player progress; the other mode just
        // shows the score.
        if (game.pendingIndex == 0) {
            game.waitingInput = true;
            game.allocTileBuffers(4);
            game.initGauge(1, 4);

            for (int index = 0; index < 4; ++index) {
                // Gain per category is its score / 160, capped at 4: 600 gives 3, 800 would give 5
                // and is cut to 4.
                game.tileBuf[index] = (short) (categoryScores[index] / 160 > 4 ? 4 : categoryScores[index] / 160);
                game.overlayBuf[index] = (byte) index;
                game.setGaugeValue(0, index, index);
                // Row 1 reads the level before addLevel below raises it in the same iteration, so
                // the gauge starts from the old level.
                game.setGaugeValue(1, index, game.player.levels[game.overlayBuf[index]]);
                game.setGaugeValue(2, index, game.tileBuf[index]);
                game.setGaugeValue(3, index, game.colTable[(game.selectedLevel << 1) + 1][game.overlayBuf[index]]);
                game.player.addLevel(game.overlayBuf[index], game.tileBuf[index]);
            }

            game.stepGaugeFill();
            game.bonusIndex = -1;
            // A total above 1000 raises one random player counter by 1 and records it in
            // bonusIndex; -1 means no bonus.
            if (score > 1000) {
                int slot = game.randomRange(0, game.player.counters.length - 1);
                game.bonusIndex = slot;
                game.player.incrementCounter(slot, 1);
                game.setGaugeTarget(slot);
            }

            game.advanceTurn(4);
        }

        // Both modes end on the results state.
        state = 2;
    }

    // 渲染游戏画面
    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
        int bottom = this.game.screenHeight - this.game.footerHeight;
        // Bottom panel is 75 pixels plus one font line tall and sits directly above the footer.
        int panelHeight = 65 + DataUtils.fontHeight(445) + 10;
        int y = bottom - panelHeight;
        this.textY = y + 5;
        int tileWidth = this.sprites.getFrameInfo(374, 7, 0, 2);
        int tileHeight = this.sprites.getFrameInfo(374, 7, 0, 3);
        // One extra column and row so partial tiles cover the right and bottom edges.
        int columns = this.game.screenWidth / tileWidth + 1;
        int rows = panelHeight / tileHeight + 1;

        int index;
        int row;
        for (index = 0; index < columns; ++index) {
            for (row = 0; row < rows; ++row) {
                this.sprites.drawFrame(g, 374, 7, 0, tileWidth * index, y + tileHeight * row);
            }
        }

        g.setColor(3487029);
        g.fillRect(0, y + DataUtils.fontHeight(445) + 10, this.game.screenWidth, 4);
        g.setColor(3696968);
        g.fillRect(7, y + DataUtils.fontHeight(445) + 10 + 8 + 4, this.game.screenWidth - 14, 45);
        int panelTop = y;
        g.setColor(9220818);
        g.fillRect(0, y - 7, this.game.screenWidth, 7);
        // From here y moves upward: a 7-pixel strip, then a row of frame 6, then a row of frame 5,
        // each stepped by getFrameInfo index 3 vertically and index 2 horizontally.
        y -= 7;
        y -= this.sprites.getFrameInfo(374, 6, 0, 3);
        tileWidth = this.sprites.getFrameInfo(374, 6, 0, 2);
        columns = this.game.screenWidth / tileWidth + 1;

        for (index = 0; index < columns; ++index) {
            this.sprites.drawFrame(g, 374, 6, 0, tileWidth * index, y);
        }

        y -= this.sprites.getFrameInfo(374, 5, 0, 3);
        tileWidth = this.sprites.getFrameInfo(374, 5, 0, 2);
        columns = this.game.screenWidth / tileWidth + 1;

        for (index = 0; index < columns; ++index) {
            this.sprites.drawFrame(g, 374, 5, 0, tileWidth * index, y);
        }

        g.setColor(3696968);
        // Everything above the decorated rows gets the background colour, and the grid is centred
        // in that area.
        g.fillRect(0, 0, this.game.screenWidth, y);
        this.sprites.drawFrame(g, 374, 9, 0, this.game.screenWidth, panelTop);
        this.gridTop = (y - 2 * this.cellHeight) / 2;
        this.game.drawTiles(g);
        this.game.drawFloor(g);
        String scoreLabel = ((TextResource) this.sprites.getResource(55)).getTexts()[18];
        String scoreText = scoreLabel + this.score;
        // 16777215 is white.
        g.setColor(16777215);
        DataUtils.drawAlignedString(g, scoreText, this.game.screenWidth - 5, 1, 24, 445);
        // Button prompts depend on state and, in the pause menu, on subMode.
        switch (this.state) {
            case 0:
                this.game.paintButton(g, 4);
                break;
            case 1:
                switch (this.game.subMode) {
                    case 0:
                        this.game.paintButton(g, 0);
                        break;
                    case 1:
                    case 2:
                    default:
                        break;
                    case 3:
                        this.game.paintButton(g, 1);
                }

                this.game.paintButton(g, 2);
                break;
            case 2:
                this.game.paintButton(g, 2);
        }

        // Four columns have offsets spanning 3 * cellWidth, so this centres them: a 240-pixel
        // screen with 28-pixel cells gives 78, with columns at 78, 106, 134 and 162.
        int gridLeft = (this.game.screenWidth - 3 * this.cellWidth) / 2;

        for (index = 0; index < this.cells.length; ++index) {
            int position = highNibble(this.cells, index);
            int column = position % 4;
            int line = position / 4;
            this.sprites.drawFrame(g, 374, 0, 0, gridLeft + column * this.cellWidth, this.gridTop + line * this.cellHeight);
            // Symbols show only while memorizing and during the verdict; in step 1 the cells are
            // blank so the player answers from memory.
            if ((step == 0 || step == 2) && state == 0) {
                this.sprites.drawFrame(g, 370 + symbolSet, this.cells[index] & 15, 0, gridLeft + column * this.cellWidth, this.gridTop + line * this.cellHeight);
            }
        }

        if (step == 1 || step == 2) {
            switch (questionType) {
                case 0:
                    this.drawCellQuestion(g);
                    break;
                case 1:
                    this.drawCountQuestion(g);
                    break;
                case 2:
                    this.drawMissingQuestion(g);
                    break;
                case 3:
                    this.drawCommonQuestion(g);
            }
        }

        switch (this.state) {
            case 1:
                this.game.paintPauseMenu(g);
                break;
            case 2:
                if (this.game.pendingIndex == 0) {
                    this.game.paintGauge(g);
                } else {
                    // Read before handleInput stores a new best, so score > best marks a new
                    // record.
                    int best = this.game.profile.getShortAt(1);
                    int rowY;
                    String label;
                    String value;
                    if (this.score <= best) {
                        this.game.drawBoxes(g, 2);
                        rowY = this.game.getRowTop(2);
                        label = ((TextResource) this.sprites.getResource(55)).getTexts()[18];
                        value = "" + this.score;
                        g.setColor(16777215);
                        DataUtils.drawAlignedString(g, label, this.game.screenWidth / 2, rowY, 17, 445);
                        DataUtils.drawAlignedString(g, value, this.game.screenWidth / 2, rowY + 6 + DataUtils.fontHeight(445), 17, 445);
                    } else {
                        this.game.drawBoxes(g, 3);
                        rowY = this.game.getRowTop(3);
                        label = ((TextResource) this.sprites.getResource(55)).getTexts()[18];
                        String recordText = ((TextResource) this.sprites.getResource(55)).getTexts()[22];
                        value = "" + this.score;
                        g.setColor(16777215);
                        DataUtils.drawAlignedString(g, label, this.game.screenWidth / 2, rowY, 17, 445);
                        DataUtils.drawAlignedString(g, value, this.game.screenWidth / 2, rowY + 6 + DataUtils.fontHeight(445), 17, 445);
                        // The shift binds looser than +, so this is (6 + font height) * 2, the
                        // third line below rowY.
                        DataUtils.drawAlignedString(g, recordText, this.game.screenWidth / 2, rowY + (6 + DataUtils.fontHeight(445) << 1), 17, 445);
                    }
                }
        }

    }

    // 绘制问题界面和响应界面
    private void drawCellQuestion(Graphics g) {
        int left = (this.game.screenWidth - 3 * this.cellWidth) / 2;
        int position = highNibble(this.cells, this.targetCell);
        int column = position % 4;
        int line = position / 4;
        // Frame 1 marks the asked cell at its grid position.
        this.sprites.drawFrame(g, 374, 1, 0, left + column * this.cellWidth, this.gridTop + line * this.cellHeight);
        g.setColor(16777215);
        DataUtils.drawAlignedString(g, this.questions[0], 5, this.textY, 0, 445);
        // Centres the option row: three options on a 240-pixel screen with 28-pixel cells give
        // left 92 and options at 92, 120 and 148.
        left = (this.game.screenWidth - (this.options.length - 1) * this.cellWidth) / 2;

        for (int index = 0; index < this.options.length; ++index) {
            // For this question options[0] can hold a whole cell byte including position bits, so
            // only the low four bits pick the frame.
            this.sprites.drawFrame(g, 370 + symbolSet, this.options[index] & 15, 0, left + index * this.cellWidth, this.game.screenHeight - 30 - this.game.footerHeight);
        }

        this.sprites.drawFrame(g, 374, 1, 0, left + cursor * this.cellWidth, this.game.screenHeight - 30 - this.game.footerHeight);
        if (step == 2) {
            // Frame 2 marks a correct choice, frame 3 a wrong one.
            this.sprites.drawFrame(g, 374, 2 + resultMark, 0, left + cursor * this.cellWidth, this.game.screenHeight - 30 - this.game.footerHeight);
        }

    }

    // 绘制符号数量问题界面
    private void drawCountQuestion(Graphics g) {
        int left = (this.game.screenWidth - (this.options.length - 1) * this.cellWidth) / 2;
        int fontHeight = DataUtils.fontHeight(445);
        g.setColor(16777215);
        DataUtils.drawAlignedString(g, this.questions[1], 10, this.textY, 0, 445);
        // The symbol sits inline after the question text plus a 2-pixel gap.
        int x = 10 + (DataUtils.stringWidth(this.questions[1], 445) + 2);
        this.sprites.drawFrame(g, 370 + symbolSet, this.targetSymbol, 0, x + this.sprites.getFrameInfo(370 + symbolSet, this.targetSymbol, 0, 2) / 2, this.textY + fontHeight / 2);
        // Advances past the symbol's width and another 2 pixels before the trailing text.
        x += this.sprites.getFrameInfo(370 + symbolSet, this.targetSymbol, 0, 2) + 2;
        DataUtils.drawAlignedString(g, this.questions[4], x, this.textY, 0, 445);

        for (int index = 0; index < this.options.length; ++index) {
            // Options here are counts, drawn as numbers rather than symbols.
            DataUtils.drawAlignedString(g, this.options[index] + "", left + index * this.cellWidth, this.game.screenHeight - 30 - this.game.footerHeight, 3, 445);
        }

        this.sprites.drawFrame(g, 374, 1, 0, left + cursor * this.cellWidth, this.game.screenHeight - 30 - this.game.footerHeight);
        if (step == 2) {
            this.sprites.drawFrame(g, 374, 2 + resultMark, 0, left + cursor * this.cellWidth, this.game.screenHeight - 30 - this.game.footerHeight);
        }

    }

    // 绘制未出现符号问题界面
    private void drawMissingQuestion(Graphics g) {
        // Draws nothing while the canvas is suspended.
        if (!GameCanvas.isSuspended()) {
            g.setColor(16777215);
            DataUtils.drawAlignedString(g, this.questions[2], 5, this.textY, 0, 445);
            int left = (this.game.screenWidth - (this.options.length - 1) * this.cellWidth) / 2;

            for (int index = 0; index < this.options.length; ++index) {
                this.sprites.drawFrame(g, 370 + symbolSet, this.options[index] & 15, 0, left + index * this.cellWidth, this.game.screenHeight - 30 - this.game.footerHeight);
            }

            this.sprites.drawFrame(g, 374, 1, 0, left + cursor * this.cellWidth, this.game.screenHeight - 30 - this.game.footerHeight);
            if (step == 2) {
                this.sprites.drawFrame(g, 374, 2 + resultMark, 0, left + cursor * this.cellWidth, this.game.screenHeight - 30 - this.game.footerHeight);
            }

        }
    }

    // 绘制最多符号问题界面
    private void drawCommonQuestion(Graphics g) {
        g.setColor(16777215);
        DataUtils.drawAlignedString(g, this.questions[3], 5, this.textY, 0, 445);
        int left = (this.game.screenWidth - (this.options.length - 1) * this.cellWidth) / 2;

        for (int index = 0; index < this.options.length; ++index) {
            this.sprites.drawFrame(g, 370 + symbolSet, this.options[index] & 15, 0, left + index * this.cellWidth, this.game.screenHeight - 30 - this.game.footerHeight);
        }

        this.sprites.drawFrame(g, 374, 1, 0, left + cursor * this.cellWidth, this.game.screenHeight - 30 - this.game.footerHeight);
        if (step == 2) {
            this.sprites.drawFrame(g, 374, 2 + resultMark, 0, left + cursor * this.cellWidth, this.game.screenHeight - 30 - this.game.footerHeight);
        }

    }

    // 根据难度初始化游戏关卡
    private void setupRound(int roundLevel) {
        // Resets cursor and timer and returns to the memorize step for the new round.
        cursor = 0;
        showTimer = 24;
        step = 0;
        cells = null;
        // 3 to 9 cells for levels 0 to 6.
        int cellCount = roundLevel + 3;
        symbolSet = (byte) (round % 4);
        cells = Level.newByteArray(cellCount);
        // Random order of symbol ids; the first symbolKinds entries are the symbols placed in
        // cells this round.
        byte[] symbols = game.shuffledIndices(0, 5);
        // Between 2 and roundLevel + 2 different symbols, at most 5.
        symbolKinds = game.randomRange(2, roundLevel + 2);
        if (symbolKinds > 5) {
            symbolKinds = 5;
        }

        byte[] positions = game.shuffledIndices(0, 9);
        int positionIndex = 0;
        // counts is per symbol id; ranking tracks which id each count belongs to once counts is
        // sorted.
        byte[] counts = Level.newByteArray(6);
        byte[] ranking = new byte[6];

        int index;
        for (index = 0; index < ranking.length; ++index) {
            ranking[index] = (byte) index;
        }

        // 前两个格子固定在位置5、6，其余随机位置跳过这两个
        for (index = 0; index < roundLevel + 2; ++index) {
            // The loop fills every cell but the last, which is placed after the counts are known.
            int position;
            if (index < 2) {
                position = index + 5;
            } else if ((position = positions[positionIndex]) >= 5) {
                position += 2;
            }

            setHighNibble(cells, index, position);
            byte symbol;
            // While index is below symbolKinds each cell takes the next shuffled symbol, so those
            // appear in turn; later cells repeat one of them at random.
            if (index < symbolKinds) {
                symbol = symbols[index];
            } else {
                symbol = symbols[game.randomRange(0, symbolKinds - 1)];
            }

            setLowNibble(cells, index, symbol);
            ++counts[symbol];
            // The first two cells use fixed positions and do not consume entries of positions.
            if (index >= 2) {
                ++positionIndex;
            }
        }

        // 按出现次数从多到少排序
        for (index = 0; index < counts.length - 1; ++index) {
            for (int inner = 0; inner < counts.length - 1 - index; ++inner) {
                if (counts[inner] < counts[inner + 1]) {
                    byte swap = counts[inner + 1];
                    counts[inner + 1] = counts[inner];
                    counts[inner] = swap;
                    swap = ranking[inner + 1];
                    ranking[inner + 1] = ranking[inner];
                    ranking[inner] = swap;
                }
            }
        }

        // The last cell's position comes from positions[cells.length - 1], an index past any the
        // loop used, which ended at roundLevel - 1.
        int lastPosition = positions[cells.length - 1];
        if (lastPosition >= 5) {
            lastPosition += 2;
        }

        setHighNibble(cells, cells.length - 1, lastPosition);
        Vector ties = new Vector();
        // If the top count is tied, one of the tied symbols goes in the last cell and leads by
        // one, e.g. counts 2, 2, 1 become 3, 2, 1.
        if (counts[1] == counts[0]) {
            ties.addElement(new Integer(ranking[0]));
            ties.addElement(new Integer(ranking[1]));

            for (index = 2; index < counts.length && counts[index] == counts[0]; ++index) {
                ties.addElement(new Integer(ranking[index]));
            }

            byte chosen = ((Integer) ties.elementAt(game.randomRange(0, ties.size() - 1))).byteValue();
            commonSymbol = chosen;
            setLowNibble(cells, cells.length - 1, chosen);
        } else {
            commonSymbol = ranking[0];
            // With a lead over 1 any placed symbol keeps the leader unique (3 against 1 becomes at
            // worst 3 against 2); with a lead of exactly 1 the leader takes the last cell. counts
            // is not updated for this cell.
            if (counts[0] - counts[1] > 1) {
                setLowNibble(cells, cells.length - 1, symbols[game.randomRange(0, symbolKinds - 1)]);
            } else {
                setLowNibble(cells, cells.length - 1, ranking[0]);
            }
        }

        targetCell = game.randomRange(0, cellCount - 1);
        targetSymbol = symbols[game.randomRange(0, symbolKinds)];
        clearOptions();
        // Question type and answer slot are fixed before the builder runs, since shuffleOptions
        // reads answerIndex.
        questionType = game.randomRange(0, 3);
        answerIndex = game.randomRange(0, options.length - 1);
        switch (questionType) {
            case 0:
                buildCellOptions(symbols);
                break;
            case 1:
                buildCountOptions();
                break;
            case 2:
                buildMissingOptions(symbols);
                break;
            case 3:
                buildCommonOptions(symbols);
                break;
            default:
                break;
        }

    }

    // 设置High Nibble的辅助方法
    private static void setHighNibble(byte[] b, int index, int value) {
        // Keeps the symbol bits; the shifted position is cut to a byte by the compound assignment,
        // e.g. position 11 with symbol 3 gives 0xB3, stored as -77.
        b[index] &= 15;
        b[index] |= value << 4;
    }

    // 设置Low Nibble的辅助方法
    private static void setLowNibble(byte[] b, int index, int value) {
        // Clears the symbol bits; value must be 0..15 or it spills into the position bits.
        b[index] &= 240;
        b[index] |= value;
    }

    // 获取High Nibble的辅助方法
    private static int highNibble(byte[] b, int index) {
        // Masking before the shift removes sign extension: -77 & 240 is 176, which gives 11.
        return (b[index] & 240) >> 4;
    }

    // 生成跳过特定选项的问题一的选项
    private void buildCellOptions(byte[] symbols) {
        // The answer starts in slot 0 as the whole cell byte; only its low four bits are the
        // symbol.
        this.options[0] = this.cells[this.targetCell];
        int answer = this.options[0] & 15;
        int next = 0;

        for (int index = 1; index < this.options.length; ++index) {
            // Distractors are the next shuffled symbols, skipping the answer: with symbols 3, 0, 5
            // and answer 0 the options become 3 and 5.
            if (symbols[next] == answer) {
                ++next;
            }

            setLowNibble(this.options, index, symbols[next]);
            ++next;
        }

        this.shuffleOptions();
    }

    // 生成符号数量问题的选项
    private void buildCountOptions() {
        int symbol = this.targetSymbol;
        int count = 0;

        // The answer is how many cells carry targetSymbol.
        for (int index = 0; index < this.cells.length; ++index) {
            if ((this.cells[index] & 15) == symbol) {
                ++count;
            }
        }

        byte answer = (byte) count;
        int slot = this.game.randomRange(0, options.length - 1);

        for (int index = 0; index < this.options.length; ++index) {
            // Options form a run of consecutive counts with the answer at slot, wrapped into
            // range: answer 0 at slot 2 gives -2, -1, 0 and then 1, 2, 0; with 5 cells, answer 5
            // at slot 0 gives 5, 6, 7 and then 5, 3, 4.
            int value = answer - slot + index;
            if (value < 0) {
                value += this.options.length;
            }

            if (value > this.cells.length) {
                value -= this.options.length;
            }

            options[index] = (byte) value;
        }

        // Moves the answer to slot 0, where shuffleOptions expects it.
        byte swap = options[slot];
        options[slot] = options[0];
        options[0] = swap;
        shuffleOptions();
    }

    // 生成未出现符号问题的选项
    private void buildMissingOptions(byte[] symbols) {
        // The answer is drawn from symbols[symbolKinds..5], ids that setupRound never puts in a
        // cell.
        setLowNibble(options, 0, symbols[game.randomRange(symbolKinds, 5)]);
        // Distractors are two different entries among the placed symbols.
        byte[] picks = game.shuffledIndices(0, symbolKinds - 1);

        for (int index = 1; index < options.length; ++index) {
            setLowNibble(options, index, symbols[picks[index - 1]]);
        }

        shuffleOptions();
    }

    // 生成最多符号问题的选项
    private void buildCommonOptions(byte[] symbols) {
        // Same layout as the cell question, with the unique most common symbol as the answer.
        setLowNibble(options, 0, commonSymbol);
        int next = 0;

        for (int index = 1; index < options.length; ++index) {
            if (symbols[next] == commonSymbol) {
                ++next;
            }

            setLowNibble(options, index, symbols[next]);
            ++next;
        }

        shuffleOptions();
    }

    // 打乱问题选项的顺序
    private void shuffleOptions() {
        byte swap;

        // Shuffles only slots 1 and up, leaving the answer in slot 0.
        for (int index = 1; index < this.options.length; ++index) {
            int other = this.game.randomRange(index, this.options.length - 1);
            swap = this.options[index];
            this.options[index] = this.options[other];
            this.options[other] = swap;
        }

        // Then swaps the answer into answerIndex; with answerIndex 0 nothing moves.
        swap = this.options[0];
        this.options[0] = this.options[answerIndex];
        this.options[answerIndex] = swap;
    }

    // 清空选项数组
    private void clearOptions() {
        // options is reused across rounds and the builders OR into the low bits, so it must start
        // from zero.
        for (int index = 0; index < this.options.length; ++index) {
            this.options[index] = 0;
        }

    }

    // 进入菜单状态
    public final void openMenu() {
        // Pauses: the menu starts at its first entry and music stops.
        this.game.menuIndex = 0;
        state = 1;
        this.game.subMode = 0;
        Level current = this.game;
        current.stopMusic();
    }
}
