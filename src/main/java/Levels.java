/**
 * Rules of every game type. GameCanvas calls rulesForType<gameType>() once after each shot, with
 * currentPlayer still the shooter, and then acts on foul, switchPlayer, cueBallPotted and
 * messageId (the points of the shot). The rules also keep GameCanvas.leftScore and rightScore and
 * end the match by setting GameCanvas.firstPlayerWon or secondPlayerWon.
 *
 * Types: 0 six-ball, 2 and 8 called shot, 9 straight pool (14.1 continuous), 10 nine-ball,
 * 11 eight-ball, 12 and 14 any ball, 13 rotation, 15 one pocket each, 16 practice. The types that
 * no menu reaches take the rules of the reachable type they match: 3 to 5 called shot with a free
 * break, 6 and 7 any ball.
 */
public final class Levels {

    /** Points scored by the last shot, drawn as a number on the result message. */
    public static int messageId;
    public static boolean foul;
    public static boolean switchPlayer;
    /** Ball in hand for the next shooter; always set while ball 0 is off the table. */
    public static boolean cueBallPotted;
    /** Set by initNewGame; cleared here after the first shot of a game. */
    public static boolean openTable = true;
    /** gameType 7: the break with the real cue ball is still to play. */
    public static boolean breakPending;
    /** gameType 11: the next shooter is on the 8-ball and must call its pocket. */
    public static boolean pocketCalled;
    /** gameType 11: group of player 0 (0 = balls 1 to 7, 1 = balls 9 to 15), -1 while open. */
    public static int playerGroup = -1;
    /** gameType 11: group of player 1. */
    public static int opponentGroup = -1;

    private static final int[] pocketOf = new int[16];
    private static Ball[] balls;
    private static int shooter;
    private static boolean firstShot;
    private static boolean cueLost;
    private static boolean contact;
    private static int lowestBall;
    private static int pottedCount;
    private static int pottedSum;

    /**
     * Reads the finished shot: which balls dropped (Scene.pottedBalls, this shot only), the lowest
     * object ball that was on the table before it, and whether any object ball was hit. Clears
     * the per-shot outputs; cueBallPotted starts as "ball 0 left the table".
     */
    private static void begin() {
        balls = GameCanvas.instance.balls;
        shooter = GameCanvas.currentPlayer;
        firstShot = openTable;
        messageId = 0;
        foul = false;
        switchPlayer = false;
        contact = false;
        lowestBall = -1;
        pottedCount = 0;
        pottedSum = 0;

        for (int i = 0; i < 16; ++i) {
            pocketOf[i] = i < Scene.pottedBalls.length ? Scene.pottedBalls[i] : -1;
            if (i == 0) {
                continue;
            }

            if (pocketOf[i] != -1) {
                ++pottedCount;
                pottedSum += i;
            }

            if (lowestBall == -1 && (balls[i].active || pocketOf[i] != -1)) {
                lowestBall = i;
            }

            if (balls[i].touched || pocketOf[i] != -1) {
                contact = true;
            }
        }

        cueLost = pocketOf[0] != -1 || !balls[0].active;
        cueBallPotted = cueLost;
    }

    private static void end() {
        openTable = false;
        breakPending = false;
    }

    private static boolean potted(int ball) {
        return ball >= 0 && ball < 16 && pocketOf[ball] != -1;
    }

    /** True when the ball was hit or dropped in this shot. */
    private static boolean hit(int ball) {
        return ball >= 1 && ball < 16 && (balls[ball].touched || pocketOf[ball] != -1);
    }

    private static int score(int player) {
        return player == 0 ? GameCanvas.leftScore : GameCanvas.rightScore;
    }

    private static void addScore(int player, int points) {
        if (player == 0) {
            GameCanvas.leftScore += points;
        } else {
            GameCanvas.rightScore += points;
        }
    }

    /** Consecutive fouls of the player before this shot (0 to 2), as the HUD counts them. */
    private static int foulsInRow(int player) {
        return player == 0 ? GameCanvas.leftPhase : GameCanvas.rightPhase;
    }

    /** Ends the match: exactly one win flag, and nothing left for the turn change to do. */
    private static void win(int player) {
        if (player == 0) {
            GameCanvas.firstPlayerWon = true;
            GameCanvas.secondPlayerWon = false;
        } else {
            GameCanvas.secondPlayerWon = true;
            GameCanvas.firstPlayerWon = false;
        }

        foul = false;
        switchPlayer = false;
        cueBallPotted = false;
        pocketCalled = false;
    }

    private static int activeObjectBalls() {
        int count = 0;

        for (int i = 1; i < 16; ++i) {
            if (balls[i].active) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Object balls that stay in play: the ones on the table plus, when the turn passes in a type
     * where GameCanvas.placeBalls brings them back, the ones potted in this shot.
     */
    private static int ballsLeft(boolean respotOnSwitch) {
        return activeObjectBalls() + (switchPlayer && respotOnSwitch ? pottedCount : 0);
    }

    /** Ends the match on an empty table: the higher score wins, a tie goes to the shooter. */
    private static void finishByScore() {
        int left = GameCanvas.leftScore;
        int right = GameCanvas.rightScore;
        win(left > right ? 0 : (right > left ? 1 : shooter));
    }

    /**
     * First to target, or the higher score once no object ball is left. Only a shot that keeps
     * the turn can reach the target, because balls of a lost turn score nothing.
     */
    private static void checkRace(int target, boolean respotOnSwitch) {
        if (!switchPlayer && score(shooter) >= target) {
            win(shooter);
        } else if (score(1 - shooter) >= target) {
            win(1 - shooter);
        } else if (ballsLeft(respotOnSwitch) == 0) {
            finishByScore();
        }
    }

    /**
     * Puts a ball back on the long string through the foot spot, at the first free place the way
     * GameCanvas.placeBalls searches: y = (43 - 5 * step) << 7 for step 0 to 7, then -1, -2 ...
     */
    private static void spotBall(int ball) {
        int step = 0;
        int direction = 1;

        while (true) {
            long y = (43 - 5 * step) << 7;
            boolean free = true;

            for (int i = 0; i < 16; ++i) {
                if (i != ball && balls[i].active && Math.abs(balls[i].x - 6016L) < 1280L && Math.abs(balls[i].y - y) < 1280L) {
                    free = false;
                }
            }

            if (free) {
                balls[ball].active = true;
                balls[ball].number = -1;
                balls[ball].x = 6016L;
                balls[ball].y = y;
                pocketOf[ball] = -1;
                return;
            }

            if (step == 7) {
                step = 0;
                direction = -1;
            }

            step += direction;
        }
    }

    /**
     * Called shot (types 2, 3 to 5, 8 and 9): the called ball must drop into the called pocket
     * (GameCanvas.selectedBall / selectedPocket, the computer's from Ai). Then every object ball
     * potted scores 1 and the shooter goes on. A miss passes the turn; a foul (cue ball potted or
     * no ball hit) too, with ball in hand if the cue ball dropped. freeBreak: the first shot of
     * a game needs no call (types 3 to 5 skip the call while openTable).
     */
    private static boolean calledShot(boolean freeBreak) {
        begin();
        boolean legal = contact && !cueLost;
        boolean made;
        if (freeBreak && firstShot) {
            made = pottedCount > 0;
        } else {
            int ball = GameCanvas.selectedBall;
            made = potted(ball) && ball != 0 && pocketOf[ball] == GameCanvas.selectedPocket;
        }

        if (legal && made) {
            messageId = pottedCount;
            addScore(shooter, pottedCount);
        } else {
            foul = !legal;
            switchPlayer = true;
        }

        end();
        return legal && made;
    }

    /**
     * Six-ball and nine-ball: the lowest ball on the table must be hit first (read as: it was hit
     * in this shot). The money ball on a legal shot wins. A legal pot keeps the turn, no pot
     * passes it. A foul passes it with ball in hand; a money ball potted on a foul comes back,
     * and a third foul in a row loses the game.
     */
    private static void moneyBallGame(int moneyBall, boolean respotOnSwitch) {
        begin();
        boolean legal = contact && !cueLost && hit(lowestBall);
        if (legal) {
            messageId = pottedCount;
            addScore(shooter, pottedCount);
            if (potted(moneyBall)) {
                end();
                win(shooter);
                return;
            }

            if (pottedCount == 0) {
                switchPlayer = true;
            }
        } else {
            foul = true;
            switchPlayer = true;
            cueBallPotted = true;
            if (!respotOnSwitch && potted(moneyBall)) {
                spotBall(moneyBall);
            }

            if (foulsInRow(shooter) >= 2) {
                end();
                win(1 - shooter);
                return;
            }
        }

        end();
        if (ballsLeft(respotOnSwitch) == 0) {
            finishByScore();
        }
    }

    /**
     * Any ball into any pocket scores 1 and the shooter goes on; no pot or a foul passes the
     * turn. First to 8.
     */
    private static void anyBallGame(boolean respotOnSwitch) {
        begin();
        boolean legal = contact && !cueLost;
        if (legal && pottedCount > 0) {
            messageId = pottedCount;
            addScore(shooter, pottedCount);
        } else {
            foul = !legal;
            switchPlayer = true;
        }

        end();
        checkRace(8, respotOnSwitch);
    }

    /** Six-ball: balls 1 to 6, lowest first, the 6 on a legal shot wins. */
    public static void rulesForType0() {
        moneyBallGame(6, true);
    }

    /** Called shot: called ball in the called pocket, 1 point a ball, first to 8. */
    public static void rulesForType2() {
        calledShot(false);
        checkRace(8, true);
    }

    /** Called shot with a free break (pyramid rack, not reachable from the menus). */
    public static void rulesForType3() {
        calledShot(true);
        checkRace(8, true);
    }

    public static void rulesForType4() {
        calledShot(true);
        checkRace(8, true);
    }

    public static void rulesForType5() {
        calledShot(true);
        checkRace(8, true);
    }

    /** Any ball (pyramid rack, not reachable from the menus). */
    public static void rulesForType6() {
        anyBallGame(true);
    }

    /**
     * Any ball, struck with any ball (not reachable from the menus): after the break the chosen
     * ball becomes index 0. GameCanvas does not bring back balls potted on a lost turn.
     */
    public static void rulesForType7() {
        anyBallGame(false);
    }

    /** Called shot, as type 2. */
    public static void rulesForType8() {
        calledShot(false);
        checkRace(8, true);
    }

    /**
     * Straight pool (14.1 continuous): called shot, 1 point a ball, first to 50. A foul costs a
     * point. When a legal pot leaves one object ball or none, that ball becomes ball 1 and the
     * other fourteen are racked again (layout 14).
     */
    public static void rulesForType9() {
        boolean made = calledShot(false);
        if (foul) {
            addScore(shooter, -1);
        }

        if (made && activeObjectBalls() <= 1) {
            rerack();
        }

        checkRace(50, true);
    }

    /**
     * Re-racks balls 2 to 15 with the apex free. The ball still on the table, if any, moves into
     * slot 1 and stays where it is unless it lies in the rack, then it goes up the long string;
     * with none left, ball 1 takes the apex. A cue ball in the rack gives ball in hand.
     */
    private static void rerack() {
        int last = -1;

        for (int i = 1; i < 16; ++i) {
            if (balls[i].active) {
                last = i;
            }
        }

        long lastX = last == -1 ? 6016L : balls[last].x;
        long lastY = last == -1 ? 7424L : balls[last].y;
        GameCanvas.instance.layoutBalls(14, true);
        balls = GameCanvas.instance.balls;
        Ball one = balls[1];
        one.active = false;
        one.number = -1;
        boolean inRack = false;

        for (int i = 2; i < 16; ++i) {
            pocketOf[i] = -1;
            if (Math.abs(balls[i].x - lastX) < 1280L && Math.abs(balls[i].y - lastY) < 1280L) {
                inRack = true;
            }
        }

        if (last == -1 || !inRack) {
            one.x = lastX;
            one.y = lastY;
            one.active = true;
        } else {
            spotBall(1);
        }

        pocketOf[1] = -1;

        for (int i = 1; i < 16; ++i) {
            if (Math.abs(balls[i].x - balls[0].x) < 1280L && Math.abs(balls[i].y - balls[0].y) < 1280L) {
                cueBallPotted = true;
            }
        }
    }

    /** Nine-ball: balls 1 to 9, lowest first, the 9 on a legal shot wins, ball in hand anywhere. */
    public static void rulesForType10() {
        moneyBallGame(9, false);
    }

    /**
     * Eight-ball: the first legal pot gives the shooter that group (balls 1 to 7 or 9 to 15; with
     * both, the group with more balls down, else the lower ball's). A shot must hit the shooter's
     * own group, or the 8 once the group is cleared. Potting an own ball keeps the turn. The 8
     * wins only when the shooter is on it, the shot is clean and it drops into the called pocket;
     * at any other time it loses. Fouls give ball in hand; potted balls stay down.
     */
    public static void rulesForType11() {
        begin();
        if (firstShot) {
            pocketCalled = false;
        }

        int group = groupOf(shooter);
        boolean onEight = group == -1 ? groupLeft(0, true) + groupLeft(1, true) == 0 : groupLeft(group, true) == 0;
        boolean hitOwn;
        if (onEight) {
            hitOwn = hit(8);
        } else if (group == -1) {
            hitOwn = contact;
        } else {
            hitOwn = false;

            for (int i = 1; i < 16; ++i) {
                if (i != 8 && (i < 8 ? 0 : 1) == group && hit(i)) {
                    hitOwn = true;
                }
            }
        }

        boolean legal = contact && !cueLost && hitOwn;
        if (potted(8)) {
            end();
            if (legal && onEight && pocketOf[8] == GameCanvas.selectedPocket) {
                win(shooter);
            } else {
                win(1 - shooter);
            }

            return;
        }

        int low = 0;
        int high = 0;

        for (int i = 1; i < 16; ++i) {
            if (i != 8 && potted(i)) {
                if (i < 8) {
                    ++low;
                } else {
                    ++high;
                }
            }
        }

        int own = group == -1 ? low + high : (group == 0 ? low : high);
        if (!legal) {
            foul = true;
            switchPlayer = true;
            cueBallPotted = true;
        } else if (own > 0) {
            messageId = own;
            if (group == -1) {
                int g = low > high ? 0 : (high > low ? 1 : (lowestPotted() < 8 ? 0 : 1));
                playerGroup = shooter == 0 ? g : 1 - g;
                opponentGroup = 1 - playerGroup;
            }
        } else {
            switchPlayer = true;
        }

        end();
        if (playerGroup != -1) {
            GameCanvas.leftScore = 7 - groupLeft(playerGroup, false);
            GameCanvas.rightScore = 7 - groupLeft(opponentGroup, false);
        }

        int next = switchPlayer ? 1 - shooter : shooter;
        int nextGroup = groupOf(next);
        if (nextGroup == -1) {
            pocketCalled = groupLeft(0, false) + groupLeft(1, false) == 0;
        } else {
            pocketCalled = groupLeft(nextGroup, false) == 0;
        }
    }

    private static int groupOf(int player) {
        if (playerGroup == -1) {
            return -1;
        }

        return player == 0 ? playerGroup : opponentGroup;
    }

    /**
     * Balls of the group (0 = 1 to 7, 1 = 9 to 15) on the table; with beforeShot, also those
     * potted in this shot.
     */
    private static int groupLeft(int group, boolean beforeShot) {
        int count = 0;

        for (int i = group == 0 ? 1 : 9; i <= (group == 0 ? 7 : 15); ++i) {
            if (balls[i].active || beforeShot && pocketOf[i] != -1) {
                ++count;
            }
        }

        return count;
    }

    private static int lowestPotted() {
        for (int i = 1; i < 16; ++i) {
            if (i != 8 && potted(i)) {
                return i;
            }
        }

        return 16;
    }

    /** Any ball, as type 14. */
    public static void rulesForType12() {
        anyBallGame(true);
    }

    /**
     * Rotation: the lowest ball must be hit first; a legal pot scores the numbers of the balls
     * potted and keeps the turn. First to 61 of the 120 points.
     */
    public static void rulesForType13() {
        begin();
        boolean legal = contact && !cueLost && hit(lowestBall);
        if (legal && pottedCount > 0) {
            messageId = pottedSum;
            addScore(shooter, pottedSum);
        } else {
            foul = !legal;
            switchPlayer = true;
        }

        end();
        checkRace(61, true);
    }

    /** Any ball, as type 12. */
    public static void rulesForType14() {
        anyBallGame(true);
    }

    /**
     * One pocket each: player 0 owns pocket 0 (left foot corner), player 1 pocket 3 (right foot
     * corner, the only one the computer aims at). A clean shot with a ball in the shooter's
     * pocket scores those balls and keeps the turn; balls in the opponent's pocket then score for
     * the opponent. Anything else passes the turn. First to 8.
     */
    public static void rulesForType15() {
        begin();
        int ownPocket = shooter == 0 ? 0 : 3;
        int otherPocket = shooter == 0 ? 3 : 0;
        int own = 0;
        int other = 0;

        for (int i = 1; i < 16; ++i) {
            if (pocketOf[i] == ownPocket) {
                ++own;
            } else if (pocketOf[i] == otherPocket) {
                ++other;
            }
        }

        boolean legal = contact && !cueLost;
        if (legal && own > 0) {
            messageId = own;
            addScore(shooter, own);
            addScore(1 - shooter, other);
        } else {
            foul = !legal;
            switchPlayer = true;
        }

        end();
        checkRace(8, true);
    }

    /**
     * Practice: every object ball potted scores on the left board, the turn never passes, a cue
     * ball in the pocket is a foul with ball in hand, and an empty table ends the session.
     */
    public static void rulesForType16() {
        begin();
        messageId = pottedCount;
        GameCanvas.leftScore += pottedCount;
        foul = cueLost;
        end();
        if (activeObjectBalls() == 0) {
            win(0);
        }
    }
}
