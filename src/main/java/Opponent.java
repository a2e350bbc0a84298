/**
 * Rival holding a name and a score. timeLeft starts at the score and loses 10 on every swimming
 * frame.
 */
public class Opponent
        implements Competitor {
    public SwimRaceScene field;
    public String name;
    public byte side;
    public byte animationState;
    public int score;
    public int speed;
    public int lengthsDone;
    public int animTick;
    public int timeLeft;
    public int laneY;
    public int progress;
    public int position;

    public Opponent(SwimRaceScene scene, int score, String name) {
        field = scene;
        this.name = name;
        animationState = 3;
        side = 0;
        speed = 1;
        lengthsDone = 0;
        animTick = 0;
        this.score = score;
        timeLeft = score;
        // Same starting spot as Athlete, poolLength - 64.
        position = (field.poolLength - 64);
        progress = 0;
    }

    public int getScore() {
        return score;
    }

    public String getName() {
        return name;
    }
}
