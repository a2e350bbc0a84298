/**
 * Rival holding a name and a score. startScore keeps the score passed in even if score changes
 * later.
 */
public class Opponent
        implements Competitor {
    public SwimRaceScene field;
    public String name;
    public byte phase;
    public byte level;
    public int score;
    public int multiplier;
    public int hits;
    public int misses;
    public int startScore;
    public int position;
    public int progress;
    public int startPosition;

    public Opponent(SwimRaceScene scene, int score, String name) {
        field = scene;
        this.name = name;
        level = 3;
        phase = 0;
        multiplier = 1;
        hits = 0;
        misses = 0;
        this.score = score;
        startScore = score;
        // Same starting spot as Athlete, poolLength - 64.
        startPosition = (field.poolLength - 64);
        progress = 0;
    }

    public int getScore() {
        return score;
    }

    public String getName() {
        return name;
    }
}
