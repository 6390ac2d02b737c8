/**
 * One moving part of a segmented boss (bosses 1 and 5): its bounds, its move and its
 * respawn wait.
 */
public class BossSegment {

	// [0, 1] position, [2, 3] size, [4, 5] origin and [6, 7] extent of the movement area
	public int[] bounds = new int[8];

	public int[] moveState = new int[8];

	// false from the hit on its core until it respawns
	public boolean released = true;

	public int waitTime;
}
