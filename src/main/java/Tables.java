/**
 * Holds static data and no methods: twelve default indexes set to -1, one minimum and one maximum
 * size pair, nine breakpoint pairs, frames, a progress value, and a 40-int buffer with its
 * position.
 */
public class Tables {
	private static final int[] defaultIndexes = {
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
	};

	public static final int[][] minSizes = { { 128, 0 }, };
	public static final int[][] maxSizes = { { 128, 256 }, };

	public static MeshSprite[] frames;

	private static float progress = 0.0f;

	private static final int[] breakpoints = {
		0,   56,
		56,  130,
		130, 145,
		150, 172,
		172, 188,
		188, 225,
		230, 339,
		345, 404,
		410, 439
	};
	
	public static int currentIndex = 0;


	private static int[] buffer = new int[40];
	private static int bufferPos = 0;
}
