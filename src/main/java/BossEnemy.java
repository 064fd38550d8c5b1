/**
 * Runs one boss or minion sprite as a per-frame state machine. runStateMachine picks a movement
 * handler from the inherited state and subState, and each handler steers with velX/velY and fires
 * through Game. Most handlers finish by setting nextState to 2, once their last animation ends or
 * the sprite leaves the screen. Multi-step handlers share a phase protocol: they write the
 * requested phase to stateVars[2], checkStateChange adopts it on the next frame and zeroes the
 * frame counter stateVars[3], so each block guarded by a zero counter runs once per phase. init
 * must run before the first frame.
 */
public class BossEnemy extends Sprite {
    /**
     * Phase the current handler is executing. It trails a request in stateVars[2] by one frame,
     * and the -1 from init makes sure the first request is adopted.
     */
    private int phase;
    /**
     * Per-frame velocity in 4096-scaled units; advanceByVelocity applies it twice per frame.
     */
    private int velX;
    private int velY;
    /**
     * Gates collidesWith. enterFromTop and moveAcrossScreen clear it, and the attack phases set it
     * again.
     */
    private boolean collidable;
    /**
     * Scratch slots: 0 is the damage type checked by isVulnerableTo, 2 the requested phase, 3 the
     * frames spent in the current phase, 4 and 5 per-frame accelerations, 6 a shrinking horizontal
     * offset, 7 a countdown, 8 the launch angle read by chasePlayer.
     */
    private int[] stateVars = new int[9];

    /**
     * After the one-argument init, stores immuneType and resets phase bookkeeping. stateVars[2] of
     * 0 against phase -1 makes the next checkStateChange enter phase 0 with a zero counter.
     */
    public void init(int type, int immuneType) {
        init(type);
        stateVars[0] = immuneType;
        collidable = true;
        stateVars[2] = 0;
        phase = -1;
        stateVars[3] = 0;
        nextState = 0;
    }

    /**
     * The angle is in 256ths of a turn, as burstAttack masks random headings to 0-255; chasePlayer
     * turns it into the starting velocity.
     */
    public void setAngle(int angle) {
        stateVars[8] = angle;
    }

    /**
     * States 8, 9 and 15 run their own sub-state switch in every sub-state. Every other state runs
     * its handler only in sub-state 0 and otherwise goes to runFallbackState. Returns false when
     * sub-state 0 has no handler for the state.
     */
    public boolean runStateMachine() {
        switch (state) {
            case 8:
                return moveAcrossScreen(-1);
            case 9:
                return moveAcrossScreen(1);
            case 15:
                return chasePlayer();
        }

        switch (subState) {
            case 0:
                switch (state) {
                    case 16:
                        swoopAttack();
                        break;

                    case 17:
                        waitThenCharge();
                        break;

                    case 18:
                        rushWithDelay(false);
                        break;

                    case 19:
                        rushWithDelay(true);
                        break;

                    case 20:
                        chargeAtPlayer();
                        break;

                    case 21:
                        flyAcross(false);
                        break;

                    case 22:
                        flyAcross(true);
                        break;

                    case 23:
                        burstAttack();
                        break;

                    case 24:
                        spawnShotSpread();
                        break;

                    case 25:
                        spawnAimedShots();
                        break;

                    case 26:
                        fallFromTop();
                        break;

                    case 27:
                        waitFrames();
                        break;

                    case 28:
                        summonMinions();
                        break;

                    case 29:
                        diveAttack();
                        break;

                    case 30:
                        sweepAttack();
                        break;

                    case 31:
                        shootVolley();
                        break;

                    case 32:
                        shootAimed();
                        break;

                    case 33:
                        dropBombs();
                        break;

                    case 34:
                        closeInAndShoot();
                        break;

                    default:
                        return false;
                }
                return true;

            default:
                return runFallbackState();
        }
    }

    /**
     * Aims straight at the ship's current position; dividing speed * cos by 4096 treats the trig
     * results as 4096-scaled fractions, so the velocity has magnitude speed.
     */
    private void setVelocityFromSpeed(int speed) {
        int angle = MathUtil.angle(Playfield.ship.posX - posX, Playfield.ship.posY - posY);
        velX = speed * MathUtil.cos(angle) / 4096;
        velY = speed * MathUtil.sin(angle) / 4096;
    }

    /**
     * Strict test on horizontal distance only; vertical distance is ignored.
     */
    private boolean isNearPlayerX(int range) {
        return Math.abs(posX - Playfield.ship.posX) < range;
    }

    /**
     * Must run before each handler's phase switch. A request written during a frame takes effect
     * on the next one, and zeroing stateVars[3] lets the new phase's first-frame setup run.
     */
    private void checkStateChange() {
        if (phase != stateVars[2]) {
            phase = stateVars[2];
            stateVars[3] = 0;
        }
    }

    /**
     * Called only when the sub-state is not 0. Sub-state 1 plays the retreat animation; sub-states
     * above 1 hide the frame and return false.
     */
    private boolean runFallbackState() {
        switch (subState) {
            case 0:
                return true;

            case 1:
                retreatAndRegroup();
                return true;
        }

        animation.setFrame(-1);
        return false;
    }

    /**
     * Phase 0 spawns above the screen aimed at the ship and arms the firing timer from
     * fireIntervals. Within 16 * 4096 horizontally, turnIfClose switches to phase 2, where the
     * boss fires once, then accelerates sideways away from the ship and down by constants[39].
     * shouldFire keeps shooting in both phases.
     */
    private void swoopAttack() {
        checkStateChange();

        switch (phase) {
            case 0:
                if (0 == stateVars[3]) {
                    spawnAt(32, ScreenConfig.constants[37]);
                    fireCountdown = fireIntervals[state];
                }
                turnIfClose(16, ScreenConfig.constants[38]);
                break;

            default:
                if (stateVars[3] == 0) {
                    Game.spawnBullet(posX, posY);
                    setAnimation(1);
                }

                velX += stateVars[4];
                velY += ScreenConfig.constants[39];
                break;
        }

        if (shouldFire()) {
            Game.spawnBullet(posX, posY);
        }

        stateVars[3]++;
        advanceByVelocity(5);
    }

    /**
     * Three phases. It holds its spawn heading for a random delay. Then it fires once and drifts
     * down at half the scroll speed while animation 1 plays. Finally it locks one heading toward
     * the ship at speed constants[31].
     */
    private void waitThenCharge() {
        checkStateChange();

        switch (phase) {
            case 0:
                if (stateVars[3] == 0) {
                    spawnAt(0, ScreenConfig.constants[30]);
                    // The delay is constants[57] plus a random part bounded by constants[58] -
                    // constants[57].
                    stateVars[7] = ScreenConfig.constants[57]
                            + MathUtil.random(ScreenConfig.constants[58]
                                    - ScreenConfig.constants[57]);
                }

                // Post-decrement: a delay of 3 is tested as 3, 2, 1, 0, so phase 1 is requested on
                // the fourth frame and the counter ends at -1.
                if (0 == stateVars[7]--) {
                    stateVars[2] = 1;
                }
                break;

            case 1:
                if (stateVars[3] == 0) {
                    Game.spawnBullet(posX, posY);
                    setAnimation(1);
                    velX = 0;
                    velY = ScreenConfig.scrollSpeed / 2;
                }

                if (animation.isFinished()) {
                    stateVars[2] = 2;
                }
                break;

            default:
                if (stateVars[3] == 0) {
                    // The heading is computed only on the first frame of the phase, so the charge
                    // does not follow the ship afterwards.
                    int angle = MathUtil.angle(Playfield.ship.posX - posX,
                            Playfield.ship.posY - posY);
                    velX = ScreenConfig.constants[31] * MathUtil.cos(angle) / 4096;
                    velY = ScreenConfig.constants[31] * MathUtil.sin(angle) / 4096;
                }
                break;
        }

        stateVars[3]++;
        advanceByVelocity(5);
    }

    /**
     * Spawns aimed at the ship. Within 8 * 4096 horizontally it switches to sideways acceleration
     * away from the ship, firing once at the turn only when fire is true.
     */
    private void rushWithDelay(boolean fire) {
        checkStateChange();

        switch (phase) {
            case 0:
                if (0 == stateVars[3]) {
                    spawnAt(32, ScreenConfig.constants[28]);
                    stateVars[4] = 0;
                }
                turnIfClose(8, ScreenConfig.constants[29]);
                break;

            default:
                if (stateVars[3] == 0) {
                    if (fire) {
                        Game.spawnBullet(posX, posY);
                    }
                    setAnimation(1);
                }

                velX += stateVars[4];
                break;
        }

        stateVars[3]++;
        advanceByVelocity(5);
    }

    /**
     * After a random delay between constants[59] and constants[60], fires once and accelerates
     * sideways by constants[33] and vertically by constants[34], shooting whenever shouldFire
     * allows. Phase 2 keeps the same acceleration after animation 1 ends.
     */
    private void chargeAtPlayer() {
        checkStateChange();

        switch (phase) {
            case 0:
                if (stateVars[3] == 0) {
                    spawnAt(0, ScreenConfig.constants[32]);
                    stateVars[7] = ScreenConfig.constants[59]
                            + MathUtil.random(ScreenConfig.constants[60]
                                    - ScreenConfig.constants[59]);
                }

                if (0 == stateVars[7]--) {
                    stateVars[2] = 1;
                }
                break;

            case 1:
                if (stateVars[3] == 0) {
                    Game.spawnBullet(posX, posY);
                    setAnimation(1);

                    // A boss to the right of the ship accelerates further right; at equal x it
                    // goes left.
                    if (posX > Playfield.ship.posX) {
                        stateVars[4] = ScreenConfig.constants[33];
                    } else {
                        stateVars[4] = -ScreenConfig.constants[33];
                    }

                    fireCountdown = 0;
                }

                if (shouldFire()) {
                    Game.spawnBullet(posX, posY);
                }

                velX += stateVars[4];
                velY += ScreenConfig.constants[34];

                if (animation.isFinished()) {
                    stateVars[2] = 2;
                }
                break;

            default:
                if (shouldFire()) {
                    Game.spawnBullet(posX, posY);
                }

                velX += stateVars[4];
                velY += ScreenConfig.constants[34];
                break;
        }

        stateVars[3]++;
        advanceByVelocity(5);
    }

    /**
     * Matches rushWithDelay but triggers at 24 * 4096 and turns with constants[36].
     */
    private void flyAcross(boolean fire) {
        checkStateChange();

        switch (phase) {
            case 0:
                if (0 == stateVars[3]) {
                    spawnAt(32, ScreenConfig.constants[35]);
                }
                turnIfClose(24, ScreenConfig.constants[36]);
                break;

            default:
                if (stateVars[3] == 0) {
                    if (fire) {
                        Game.spawnBullet(posX, posY);
                    }
                    setAnimation(1);
                }

                velX += stateVars[4];
                break;
        }

        stateVars[3]++;
        advanceByVelocity(5);
    }

    /**
     * Spawns from any side. At each shot it picks a random heading among 256 at speed
     * constants[40], so it changes course between shots. It gets 15 frames before leaving the
     * screen ends it.
     */
    private void burstAttack() {
        if (frameCount == 0) {
            spawnAt(0, ScreenConfig.constants[40]);
            // Masking with the interval and adding 1 makes the first delay at least 1 and at most
            // the interval plus 1.
            fireCountdown = (MathUtil.randomBits() & fireIntervals[state]) + 1;
        }

        if (shouldFire()) {
            Game.spawnBullet(posX, posY);

            int angle = MathUtil.randomBits() & 0xff;
            velX = ScreenConfig.constants[40] * MathUtil.cos(angle) / 4096;
            velY = ScreenConfig.constants[40] * MathUtil.sin(angle) / 4096;
        }

        advanceByVelocity(15);
    }

    /**
     * Same cadence as burstAttack, but after each shot it re-aims at the ship instead of taking a
     * random heading.
     */
    private void spawnShotSpread() {
        if (frameCount == 0) {
            spawnAt(0, ScreenConfig.constants[40]);
            fireCountdown = (MathUtil.randomBits() & fireIntervals[state]) + 1;
            stateVars[7] = 0;
        }

        if (shouldFire()) {
            Game.spawnBullet(posX, posY);
            setVelocityFromSpeed(ScreenConfig.constants[40]);
        }

        advanceByVelocity(15);
    }

    private void spawnAimedShots() {
        if (frameCount == 0) {
            spawnAt(16, ScreenConfig.constants[40]);
            // Replaces the above-screen start that spawnAt set, so this variant begins at a fixed
            // height.
            posY = 548864;
            fireCountdown = (MathUtil.randomBits() & fireIntervals[state]) + 1;
            stateVars[7] = 0;
        }

        if (shouldFire()) {
            Game.spawnBullet(posX, posY);
            setVelocityFromSpeed(ScreenConfig.constants[40]);
        }

        advanceByVelocity(15);
    }

    /**
     * Flies one straight line toward where the ship was at spawn, at speed constants[41], until it
     * leaves the screen.
     */
    private void waitFrames() {
        if (frameCount == 0) {
            spawnAt(0, ScreenConfig.constants[41]);
        }
        advanceByVelocity(5);
    }

    private void summonMinions() {
        if (frameCount == 0) {
            // Forces phase 0 on the first frame whatever stateVars[2] held.
            stateVars[2] = 0;
        }

        checkStateChange();

        switch (phase) {
            case 0:
                if (stateVars[3] == 0) {
                    posX = Playfield.randomX(0);
                    posY = -16384;
                    setAnimation(0);
                    // Descends for constants[66] to constants[66] + 7 frames. With the
                    // pre-decrement and <= 0, a count of n switches on the n-th frame.
                    stateVars[7] = (MathUtil.randomBits() & 7) + ScreenConfig.constants[66];
                    velY = ScreenConfig.constants[44];
                    velX = 0;
                }

                if (--stateVars[7] <= 0) {
                    stateVars[2] = 2;
                }
                break;

            default:
                if (stateVars[3] == 0) {
                    Game.spawnExplosion(posX, posY, 16);

                    // Release four shots spread a quarter turn apart
                    for (int i = 0; i < 4; i++) {
                        // Each shot gets its launch angle through setAngle. A null return skips
                        // that shot, so fewer than four may appear.
                        BossEnemy shot = Game.spawnEnemy(15, -1);
                        if (null != shot) {
                            shot.posX = posX;
                            shot.posY = posY;
                            shot.setAngle(i * 64);
                        }
                    }

                    setAnimation(2);
                    Game.playEffect(12);
                }

                if (animation.isFinished()) {
                    nextState = 2;
                }
                break;
        }

        stateVars[3]++;
        advanceByVelocity(15);
    }

    /**
     * Shares its layout with the five handlers that follow. The first frame requests phase 3, so
     * enterFromTop places the sprite first, and its finished animation requests phase 0. Phase 2
     * plays animation 2 and sets nextState to 2 when that ends. Here phase 0 flies at the ship,
     * then explodes in place.
     */
    private void diveAttack() {
        if (frameCount == 0) {
            stateVars[2] = 3;
        }

        checkStateChange();

        switch (phase) {
            case 0:
                if (stateVars[3] == 0) {
                    setAnimation(0);
                    collidable = true;
                    setVelocityFromSpeed(ScreenConfig.constants[43]);
                    stateVars[7] = (MathUtil.randomBits()
                            & ScreenConfig.constants[63]) + 1;
                }

                // Pre-decrement with < 0: a count of 1 reaches -1 on the second frame, so phase 0
                // lasts one frame longer than the count.
                if (--stateVars[7] < 0) {
                    stateVars[2] = 2;
                }
                break;

            case 3:
                enterFromTop();
                break;

            default:
                if (stateVars[3] == 0) {
                    Game.spawnExplosion(posX, posY, 5);
                    setAnimation(2);
                }
                if (animation.isFinished()) {
                    nextState = 2;
                }
                break;
        }

        stateVars[3]++;
        advanceByVelocity(5);
    }

    /**
     * Phase 0 flies toward the ship's position at entry and explodes once within 4 * 4096
     * horizontally. If it never gets that close, leaving the screen ends it instead.
     */
    private void sweepAttack() {
        if (frameCount == 0) {
            stateVars[2] = 3;
        }

        checkStateChange();

        switch (phase) {
            case 0:
                if (stateVars[3] == 0) {
                    collidable = true;
                    setAnimation(0);
                    setVelocityFromSpeed(ScreenConfig.constants[43]);
                }

                if (isNearPlayerX(16384)) {
                    stateVars[2] = 2;
                }
                break;

            case 3:
                enterFromTop();
                break;

            default:
                if (stateVars[3] == 0) {
                    Game.spawnExplosion(posX, posY, 5);
                    setAnimation(2);
                }
                if (animation.isFinished()) {
                    nextState = 2;
                }
                break;
        }

        stateVars[3]++;
        advanceByVelocity(5);
    }

    /**
     * Phase 0 drops straight down at constants[42], since enterFromTop zeroed velX, for a random
     * count masked by constants[62], then fires one bullet.
     */
    private void shootVolley() {
        if (frameCount == 0) {
            stateVars[2] = 3;
        }

        checkStateChange();

        switch (phase) {
            case 0:
                if (stateVars[3] == 0) {
                    collidable = true;
                    setAnimation(0);
                    stateVars[7] = (MathUtil.randomBits()
                            & ScreenConfig.constants[62]) + 1;
                    velY = ScreenConfig.constants[42];
                }

                if (--stateVars[7] < 0) {
                    stateVars[2] = 2;
                }
                break;

            case 3:
                enterFromTop();
                break;

            default:
                if (stateVars[3] == 0) {
                    Game.spawnBullet(posX, posY);
                    setAnimation(2);
                }

                if (animation.isFinished()) {
                    nextState = 2;
                }
                break;
        }

        stateVars[3]++;
        advanceByVelocity(5);
    }

    /**
     * Drops straight down until within 8 * 4096 of the ship horizontally, then fires once.
     */
    private void shootAimed() {
        if (frameCount == 0) {
            stateVars[2] = 3;
        }

        checkStateChange();

        switch (phase) {
            case 0:
                if (stateVars[3] == 0) {
                    collidable = true;
                    setAnimation(0);
                    velY = ScreenConfig.constants[42];
                }

                if (isNearPlayerX(32768)) {
                    stateVars[2] = 2;
                }
                break;

            case 3:
                enterFromTop();
                break;

            default:
                if (stateVars[3] == 0) {
                    Game.spawnBullet(posX, posY);
                    setAnimation(2);
                }

                if (animation.isFinished()) {
                    nextState = 2;
                }
                break;
        }

        stateVars[3]++;
        advanceByVelocity(5);
    }

    /**
     * Timed like diveAttack but masked by constants[62], and it fires a bullet instead of
     * exploding.
     */
    private void dropBombs() {
        if (frameCount == 0) {
            stateVars[2] = 3;
        }

        checkStateChange();

        switch (phase) {
            case 0:
                if (stateVars[3] == 0) {
                    collidable = true;
                    setAnimation(0);
                    setVelocityFromSpeed(ScreenConfig.constants[43]);
                    stateVars[7] = (MathUtil.randomBits()
                            & ScreenConfig.constants[62]) + 1;
                }

                if (--stateVars[7] < 0) {
                    stateVars[2] = 2;
                }
                break;

            case 3:
                enterFromTop();
                break;

            default:
                if (stateVars[3] == 0) {
                    Game.spawnBullet(posX, posY);
                    setAnimation(2);
                }

                if (animation.isFinished()) {
                    nextState = 2;
                }
                break;
        }

        stateVars[3]++;
        advanceByVelocity(5);
    }

    /**
     * Like sweepAttack with a wider trigger of 8 * 4096, and a bullet instead of an explosion.
     */
    private void closeInAndShoot() {
        if (frameCount == 0) {
            stateVars[2] = 3;
        }

        checkStateChange();

        switch (phase) {
            case 0:
                if (stateVars[3] == 0) {
                    collidable = true;
                    setAnimation(0);
                    setVelocityFromSpeed(ScreenConfig.constants[43]);
                }

                if (isNearPlayerX(32768)) {
                    stateVars[2] = 2;
                }
                break;

            case 3:
                enterFromTop();
                break;

            default:
                if (stateVars[3] == 0) {
                    Game.spawnBullet(posX, posY);
                    setAnimation(2);
                }

                if (animation.isFinished()) {
                    nextState = 2;
                }
                break;
        }

        stateVars[3]++;
        advanceByVelocity(5);
    }

    /**
     * Sub-state 0 approaches a point beside and above the ship, on the side given by dir, and
     * stays on it as the ship moves. Sub-state 1 closes the side offset by constants[50] per
     * frame, then drops by constants[51] per frame until it is off screen.
     */
    private boolean moveAcrossScreen(int dir) {
        switch (subState) {
            case 0:
                if (frameCount == 0) {
                    // dir 1 starts at x 0 and dir -1 at 112 * 4096, since 56 - (-1 * 112 / 2) is
                    // 112.
                    posX = (56 - dir * 112 / 2) * 4096;
                    posY = -16384;

                    collidable = false;
                    setAnimation(0);
                }

                int targetX = Playfield.ship.posX + dir * ScreenConfig.constants[48];
                int targetY = Playfield.ship.posY - ScreenConfig.constants[49];

                int dx = targetX - posX;
                int dy = targetY - posY;

                // Step toward the target until within one step, then snap to it
                if (dx / 4096 * dx + dy / 4096 * dy > ScreenConfig.constants[47] / 4096 * ScreenConfig.constants[47]) {
                    int angle = MathUtil.angle(dx, dy);
                    velX = ScreenConfig.constants[47] * MathUtil.cos(angle) / 4096;
                    velY = ScreenConfig.constants[47] * MathUtil.sin(angle) / 4096;

                    // Moves by the raw velocity, not the doubled step of advanceByVelocity, so the
                    // one-step snap test matches the distance actually travelled.
                    posX += velX;
                    posY += velY;
                } else {
                    posX = targetX;
                    posY = targetY;
                }
                return true;

            case 1:
                if (frameCount == 0) {
                    setAnimation(1);
                    stateVars[6] = ScreenConfig.constants[48];
                }

                // Once the offset clamps to 0 this branch is skipped, so effect 13 plays at most
                // once and only for dir 1; if constants[48] is 0 the drop starts at once with no
                // effect.
                if (0 != stateVars[6]) {
                    stateVars[6] = ScreenConfig.constants[48]
                            - frameCount * ScreenConfig.constants[50];

                    if (stateVars[6] <= 0) {
                        stateVars[6] = 0;

                        if (dir > 0) {
                            Game.playEffect(13);
                        }
                    }
                    posX = Playfield.ship.posX + dir * stateVars[6];
                    posY = Playfield.ship.posY - ScreenConfig.constants[49];
                } else {
                    posY += ScreenConfig.constants[51];
                }

                if (frameCount > 5 && isOffScreen()) {
                    nextState = 2;
                }
                return true;

            default:
                animation.setFrame(-1);
                return false;
        }
    }

    private boolean chasePlayer() {
        switch (subState) {
            case 0:
                if (frameCount == 0) {
                    velX = ScreenConfig.constants[52] * MathUtil.cos(stateVars[8]) / 4096;
                    velY = ScreenConfig.constants[52] * MathUtil.sin(stateVars[8]) / 4096;
                    setAnimation(0);
                }

                int dx = Playfield.ship.posX - posX;
                // (dx >> 31 | 1) is -1 for negative dx and +1 otherwise: dx -5 gives
                // -constants[53] and dx 0 gives +constants[53]. Velocity is not capped here.
                stateVars[4] = (dx >> 31 | 1) * ScreenConfig.constants[53];

                int dy = Playfield.ship.posY - posY;
                stateVars[5] = (dy >> 31 | 1) * ScreenConfig.constants[53];

                velX += stateVars[4];
                velY += stateVars[5];

                advanceByVelocity(5);
                return true;

            default:
                animation.setFrame(-1);
                return false;
        }
    }

    private boolean fallFromTop() {
        switch (subState) {
            case 0:
                if (frameCount == 0) {
                    // x is always an even multiple of 4096.
                    posX = 2 * MathUtil.random(56) * 4096;
                    posY = -32768;
                    setAnimation(0);
                }

                // Falls 2 * constants[0] per frame; velY plays no part.
                posY += 6 * ScreenConfig.constants[0] / 3;

                if (frameCount > 15 && isOffScreen()) {
                    nextState = 2;
                }
                return true;

            default:
                animation.setFrame(-1);
                return false;
        }
    }

    /**
     * Used for sub-state 1: plays animation 3 and finishes when it ends.
     */
    private void retreatAndRegroup() {
        if (frameCount == 0) {
            setAnimation(3);
        }

        if (animation.isFinished()) {
            nextState = 2;
        }
    }

    /**
     * State 26 returns false without a sound. State 15 plays its sound but leaves nextState as it
     * is, and every other state also requests nextState 1.
     */
    public boolean startActionSound() {
        if (state == 26) {
            return false;
        }

        if (state != 15) {
            nextState = 1;
        }

        Game.playSound(soundIds[15 * state]);
        return true;
    }

    // Damage of the stored type only counts while in sub-state 2
    public boolean isVulnerableTo(int damageType) {
        if (stateVars[0] == damageType) {
            return 2 == subState;
        }
        return true;
    }

    /**
     * Uses Sprite's test only while collidable is set.
     */
    public boolean collidesWith(Sprite other) {
        if (!collidable) {
            return false;
        }

        return super.collidesWith(other);
    }

    /**
     * The off-screen check waits until frameCount passes limit, so a sprite spawned above the top
     * is not ended before it enters.
     */
    private void advanceByVelocity(int limit) {
        posX += 2 * velX;
        posY += 2 * velY;

        if (frameCount > limit && isOffScreen()) {
            nextState = 2;
        }
    }

    /**
     * Within range * 4096 horizontally, stores a sideways acceleration pointing away from the ship
     * and requests phase 2, where callers add it to velX each frame.
     */
    private void turnIfClose(int range, int speed) {
        if (isNearPlayerX(range * 4096)) {

            if (posX - Playfield.ship.posX > 0) {
                stateVars[4] = speed;
            } else {
                stateVars[4] = -speed;
            }
            stateVars[2] = 2;
        }
    }

    private void enterFromTop() {
        if (stateVars[3] == 0) {
            posX = Playfield.randomX(0);
            // The height is constants[64] plus an even step of at most constants[65] -
            // constants[64], in 4096 units.
            posY = 4096 * (ScreenConfig.constants[64] + 2 * MathUtil.random((ScreenConfig.constants[65] - ScreenConfig.constants[64]) / 2));
            velX = 0;
            velY = 0;
            collidable = false;
            setAnimation(1);
            Game.playEffect(10);
        }

        if (animation.isFinished()) {
            stateVars[2] = 0;
        }
    }

    /**
     * side goes straight to Playfield.randomX. The sprite starts 8 * 4096 above y 0 and is aimed
     * at the ship.
     */
    private void spawnAt(int side, int speed) {
        posX = Playfield.randomX(side);
        posY = -32768;
        setVelocityFromSpeed(speed);
        setAnimation(0);
    }
}
