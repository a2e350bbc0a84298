/**
 * Player swimmer. On side 0 position decreases and on side 1 it increases. Each length swum adds 50
 * to progress.
 */
public class Athlete implements Competitor {
    /**
     * Race scene whose frame, state, countdown and timers this swimmer reads and resets; its frame
     * counter drives every interval check below.
     */
    public SwimRaceScene field;
    /**
     * Top speed is this plus OlympicsScreen.speedBonus; stroke steps cap currentSpeed at it, and
     * the top-speed tick count and speed messages compare against it.
     */
    public byte baseSpeed = 4;
    public byte minSpeed = 1;
    public byte resetValue = 7;
    /**
     * Ceiling shared by diveCharge, chargeLevel and both stroke offsets; an offset starting at
     * resetValue 7 and growing by stepSize 8 passes it on the 7th call (7 + 8 * 7 = 63) and is
     * then clamped to 56.
     */
    public byte limit = 56;
    /**
     * Frames between one-step speed decays outside the zone, five times that inside; each movement
     * update rewrites it from frictionInterval, plus 10 while penaltyTicks run, and a finished
     * stroke copies it into cooldown.
     */
    public byte baseInterval = 3;
    public final byte stepSize = 8;
    public byte side;
    /**
     * applyMovement shifts distance by 10 one way for 0 and the other way for 1; the starting
     * value 2 matches neither case, so distance stays put.
     */
    public byte movement;
    public int animationState = 0;
    public int diveCharge;
    public boolean chargingDive;
    public boolean falseStart;
    public boolean pressing;
    public int chargeLevel;
    public byte falseStarts;
    public byte currentSpeed;
    public boolean dashing;
    public boolean reverting;
    public boolean inZone;
    public int forwardOffset;
    public int backwardOffset;
    public int progress;
    public int score;
    public int bonus;
    public int warmup;
    public int lengthsDone;
    /**
     * Every update that changes this clamps it to the range -399 to 399.
     */
    public int distance;
    public int lastSpeed;
    /**
     * Counts consecutive movement updates that start at top speed; 50 of them set penaltyTicks to
     * 30.
     */
    public int topSpeedTicks;
    public int penaltyTicks;
    public int cooldown;
    public byte frictionInterval;
    public int rank;
    public int position;
    public int laneY;
    public String name;

    /**
     * The swimmer starts at minimum speed on side 0, 64 units short of the pool end, with both
     * stroke offsets at resetValue. frictionInterval keeps the default interval so it can be
     * restored after penaltyTicks run out.
     */
    public Athlete(SwimRaceScene scene) {
        field = scene;
        name = "玩家";
        diveCharge = 0;
        chargingDive = false;
        progress = 0;
        currentSpeed = minSpeed;
        score = 0;
        falseStart = false;
        falseStarts = 0;
        dashing = false;
        reverting = false;
        forwardOffset = resetValue;
        backwardOffset = resetValue;
        pressing = false;
        chargeLevel = 0;
        movement = 2;
        bonus = 0;
        warmup = 0;
        lengthsDone = 0;
        side = 0;
        lastSpeed = minSpeed;
        topSpeedTicks = 0;
        penaltyTicks = 0;
        cooldown = 0;
        frictionInterval = baseInterval;
        position = field.poolLength - 64;
        rank = 1;
        laneY = 81;
    }

    /**
     * diveCharge rises 6 per call while chargingDive and falls 6 otherwise. Reaching limit (56 from 0
     * takes 10 calls) counts a false start, clears chargingDive and resets the field timers.
     */
    public void updateDiveCharge() {
        if ((diveCharge > 0) && (!chargingDive)) {
            diveCharge -= 6;
        } else if ((diveCharge < limit) && (chargingDive)) {
            diveCharge += 6;
        }
        if (diveCharge >= limit) {
            falseStart = true;
            falseStarts++;
            field.frame = 0;
            chargingDive = false;
            field.countdown = 0;
            animationState = 1;
        }
    }

    public int getScore() {
        return score;
    }

    public String getName() {
        return name;
    }

    /**
     * Each call, until progress reaches 100, decays speed, recomputes progress, moves position
     * toward the wall of the current side unless the scene state is 8, 9, 10 or 11, and then
     * updates the cooldown and top-speed bookkeeping.
     */
    public void updateMovement() {
        if (progress < 100) {
            // Saved before the decay, so the top-speed check at the end tests the speed this
            // update started with.
            lastSpeed = currentSpeed;
            if (!inZone) {
                // With baseInterval 3, speed drops by 1 on frames 0, 3, 6 and so on, never below
                // minSpeed and not at all while a stroke cooldown is running; inside the zone it
                // drops every 15 frames.
                if (field.frame % baseInterval == 0 && cooldown == 0) {
                    currentSpeed = (byte)(currentSpeed > minSpeed?currentSpeed - 1:currentSpeed);
                }
            } else {
                if (field.frame % (baseInterval * 5) == 0 && cooldown == 0) {
                    currentSpeed = (byte)(currentSpeed > minSpeed?currentSpeed - 1:currentSpeed);
                }
            }
            if (side == 0) {
                // For example, with poolLength 200, trackLength 100 and position 117, progress is
                // 50 * 66 / 100 = 33 on the first length.
                progress = (50 * (field.poolLength - position - 17) / field.trackLength + lengthsDone * 50);
                if ((field.state != 11) && (field.state != 8) && (field.state != 9) && (field.state != 10)) {
                    // Clamps at the side-0 wall. For example, position 25 at speed 4 would give
                    // 21, so position becomes 22 and lands inside checkFinish's 17 to 22 turn
                    // window.
                    if (position - currentSpeed <= 22) {
                        position = 22;
                    } else {
                        position -= currentSpeed;
                    }
                }
            } else {
                // Side 1 measures from the opposite end. With trackLength 100, position 35 on the
                // second length gives 50 * 50 / 100 + 50 = 75.
                progress = (50 * (position - 17 + 32) / field.trackLength + lengthsDone * 50);
                if ((field.state != 11) && (field.state != 8) && (field.state != 9) && (field.state != 10)) {
                    // The far wall stops the swimmer at poolLength - 22.
                    if (position + currentSpeed >= field.poolLength - 17 - 5) {
                        position = (field.poolLength - 22);
                    } else {
                        position += currentSpeed;
                    }
                }
            }
            if (cooldown > 0) {
                cooldown -= 1;
            }
            if (penaltyTicks > 0) {
                penaltyTicks -= 1;
                // With the default interval 3 this gives 13, so speed decays only every 13 frames
                // while the ticks last.
                baseInterval = ((byte)(frictionInterval + 10));
            } else {
                baseInterval = frictionInterval;
            }
            // While penaltyTicks run this test fails and the count is cleared, so a new 30-tick
            // spell needs another 50 fresh top-speed updates.
            if ((lastSpeed >= baseSpeed + OlympicsScreen.speedBonus) && (penaltyTicks == 0)) {
                topSpeedTicks += 1;
                if (topSpeedTicks >= 50) {
                    penaltyTicks = 30;
                }
            } else {
                topSpeedTicks = 0;
            }
        } else {
            // Once progress reaches 100, position and speed are no longer updated.
            progress = 100;
        }
    }

    /**
     * Draws 0 to 9. Values 0 to 6 give 0 (7 in 10), 7 and 8 give 1, and 9 gives 2; checkFinish
     * multiplies the result by 3.
     */
    public int rollTier() {
        int i = GameCanvas.randomInt(0, 9);
        if (i < 7) {
            return 0;
        }
        if ((i > 6) && (i < 9)) {
            return 1;
        }
        return 2;
    }

    /**
     * Every 50th frame, and only outside training, one message is shown for 15 ticks. The zone
     * message wins; otherwise half the time a lane message is shown, else a speed message at top
     * or minimum speed only.
     */
    public void chooseMessage() {
        if ((field.frame % 50 == 0) && (!SwimRaceScene.trainingMode)) {
            if (inZone) {
                field.messageIndex = 1;
                field.countdown = 15;
                return;
            }
            if (GameCanvas.randomInt(0, 1) == 1) {
                // Rank 1 gets message 0 and any other rank gets message 2.
                if (rank == 1) {
                    field.messageIndex = 0;
                    field.countdown = 15;
                    return;
                }
                field.messageIndex = 2;
                field.countdown = 15;
                return;
            }
            // A speed between minSpeed and top speed shows no message on this frame.
            if (currentSpeed == baseSpeed + OlympicsScreen.speedBonus) {
                field.messageIndex = GameCanvas.randomInt(5, 6);
                field.countdown = 15;
                return;
            }
            if (currentSpeed == minSpeed) {
                field.messageIndex = GameCanvas.randomInt(3, 4);
                field.countdown = 15;
                return;
            }
        }
    }

    /**
     * On the first length, reaching the 17 to 22 window on side 0 starts the turn (state 7) with the
     * offsets reset. On the second, nearing the far end finishes the race. For example, frame 121 scores
     * 1200 plus 0 to 3 plus 0, 3 or 6.
     */
    public void checkFinish() {
        if (lengthsDone < 1) {
            if ((position <= 22) && (position >= 17) && (side == 0)) {
                field.animStep = 0;
                backwardOffset = resetValue;
                forwardOffset = resetValue;
                reverting = false;
                dashing = false;
                animationState = 7;
            }
        } else if (position + currentSpeed >= field.poolLength - 17 - 32) {
            progress = 100;
            score = ((field.frame - 1) * 10 + GameCanvas.randomInt(0, 3) + 3 * rollTier());
            field.useDistanceRank = false;
            animationState = 8;
            field.countdown = 0;
            // Frame is cleared when state 4 begins, so later frame-based timing starts from zero.
            field.frame = 0;
            field.state = 4;
        }
    }

    /**
     * While dashing, each call adds stepSize to forwardOffset. When the offset reaches limit the
     * stroke completes: input closes, distance moves by the offset (down on side 0, up on side 1,
     * within ±399) and the offset returns to resetValue. Speed changes only when distance is
     * within ±300.
     */
    public void updateForwardStep() {
        if (dashing) {
            forwardOffset += stepSize;
            if (forwardOffset >= limit) {
                forwardOffset = limit;
                dashing = false;
                field.inputOpen = false;
                if ((distance > 300) || (distance < -300)) {
                    distance = (side == 0 ? distance - forwardOffset < -399 ? -399 : distance - forwardOffset : distance + forwardOffset > 399 ?  399 : distance + forwardOffset);
                    forwardOffset = resetValue;
                } else {
                    lastSpeed = currentSpeed;
                    // The speed is the offset divided by stepSize, capped at top speed. For
                    // example, 56 / 8 = 7, capped to 4 when speedBonus is 0, and never below
                    // minSpeed.
                    currentSpeed = (byte)((forwardOffset / stepSize < baseSpeed + OlympicsScreen.speedBonus) ? forwardOffset / stepSize : baseSpeed + OlympicsScreen.speedBonus);
                    currentSpeed = (currentSpeed < minSpeed ? minSpeed : currentSpeed);

                    // Blocks speed decay for baseInterval updates after the stroke.
                    cooldown = baseInterval;
                    distance = (side == 0 ? distance - forwardOffset < -399 ? -399 : distance - forwardOffset : distance + forwardOffset > 399 ?  399 : distance + forwardOffset);
                    forwardOffset = resetValue;
                }
            }
        }
    }

    /**
     * Mirrors updateForwardStep using backwardOffset and reverting, but moves distance the
     * opposite way: up on side 0 and down on side 1.
     */
    public void updateBackwardStep() {
        if (reverting) {
            backwardOffset += stepSize;
            if (backwardOffset >= limit) {
                backwardOffset = limit;
                reverting = false;
                field.inputOpen = false;
                if ((distance > 300) || (distance < -300)) {
                    distance = (side == 0 ? distance + backwardOffset > 399 ?  399 : distance + backwardOffset : distance - backwardOffset < -399 ? -399 : distance - backwardOffset);
                    backwardOffset = resetValue;
                } else {
                    lastSpeed = currentSpeed;
                    currentSpeed = (byte)(backwardOffset / stepSize < baseSpeed + OlympicsScreen.speedBonus ? backwardOffset / stepSize : baseSpeed + OlympicsScreen.speedBonus);
                    currentSpeed =(currentSpeed < minSpeed ? minSpeed : currentSpeed);
                    cooldown = baseInterval;
                    distance = (side == 0 ? distance + backwardOffset > 399 ?  399 : distance + backwardOffset : distance - backwardOffset < -399 ? -399 : distance - backwardOffset);
                    backwardOffset = resetValue;
                }
            }
        }
    }

    /**
     * On side 0, inZone is set while position is in 22 to 72 and cleared outside it; in training,
     * with the field active, entering the zone also switches the scene to state 10. On side 1,
     * inZone is only cleared, outside poolLength - 112 to poolLength - 22, and otherwise keeps its
     * previous value. While inZone, chargeLevel moves by 6 toward limit when pressing and toward 0
     * otherwise.
     */
    public void updateCharge() {
        if (side == 0) {
            if ((position <= 22 + 50) && (position >= 22)) {
                inZone = true;
                if ((field.active) && (SwimRaceScene.trainingMode)) {
                    field.countdown = 0;
                    field.state = 10;
                }
            } else {
                inZone = false;
                pressing = false;
            }
        } else  if ((position < field.poolLength - 112) || (position > field.poolLength - 22)) {
            inZone = false;
            pressing = false;
        }
        if (inZone) {
            if (pressing) {
                chargeLevel += 6;
            } else {
                chargeLevel -= 6;
            }
            if (chargeLevel >= limit) {
                chargeLevel = limit;
            }
            if (chargeLevel <= 0) {
                chargeLevel = 0;
            }
        }
    }

    /**
     * Only outside the zone: movement 0 adds 10 to distance on side 0 and subtracts 10 on side 1,
     * movement 1 does the reverse, and the result stays within ±399.
     */
    public void applyMovement() {
        if (!inZone) {
            switch (movement) {
                case 0:
                    if (side == 0) {
                        distance = (distance + 10 > 399 ?  399 : distance + 10);
                    } else {
                        distance = (distance - 10 < -399 ? -399 : distance - 10);
                    }
                    break;
                case 1:
                    if (side == 0) {
                        distance = (distance - 10 < -399 ? -399 : distance - 10);
                    } else {
                        distance = (distance + 10 > 399 ?  399 : distance + 10);
                    }
            }
        }
    }
}
