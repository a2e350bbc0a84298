/**
 * Common view of a race entrant, exposing its name and score.
 */
public interface Competitor {
    int getScore();

    String getName();
}
