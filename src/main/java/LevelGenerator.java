/**
 * Procedural level generation.
 * 
 * Here is the high-level algorithm for procedural level generation:
 * - First, decomposing the level grid into a set of rectangular regions.
 * - Next, scoring the level grid using a list of weighting tables.
 * - Next, filling rectangular regions with calculated tiles from a template, or at random.
 * - Lastly, populate the tilemap based on the computed level grid.
 */
public class LevelGenerator {
    private boolean isFirstCall = true;

    /**
     * Running estimate of the player's level. updatePerformance blends each sample into it and
     * keeps it within 30000..3000000, and getDifficulty2 maps it onto a difficulty value.
     */
    private int performance = 30000; // Start with a low level by default.
    /**
     * Counts updatePerformance calls. It is the weight the old performance keeps in the running
     * average, so each new sample moves the estimate less than the one before it.
     */
    private int performanceSamples = 0;

    /**
     * Sum of piece costs added by accumulateCost since the last resetPerformance.
     * updatePerformance divides it by costSampleCount, which starts at 0, so resetPerformance must
     * run before the first updatePerformance.
     */
    private int totalCost = 0;
    private int costSampleCount = 0;

    /**
     * Pairs of roll thresholds (chance, chance2) for layout 0..7, read at 2 * layout in
     * placeBlock's regular fill. A roll of 0..99 at or below chance gives kind 3 (weight 1), a
     * roll up to chance2 gives kind 4 (weight 2), and a higher roll gives kind 5 (weight 4). For
     * example, layout 3 reads 20 and 90: rolls 0..20 give kind 3, 21..90 give kind 4 and 91..99
     * give kind 5. No roll can exceed the 100 of layouts 0 and 1, so those layouts only yield kind
     * 3.
     */
    private final int[] chanceThresholds = new int[] {
    	100, 100,
    	100, 100,
    	50,  100,
    	20,  90,
    	10,  70,
    	0,   50,
    	0,   30,
    	0,   0
    };

    /**
     * Block-local scratch grid for placeBlock, indexed x + blockWidth * y. A leaf from
     * partitionRegion is either at most 8×8 (64 cells) or has a side of at most 2 inside a 10-wide
     * area (at most 20 cells), so 64 slots hold any block.
     */
    private final PackedCell[] tiles = new PackedCell[64];

    private static final int minPerformanceBound = GameLogic.tilePixelWidth;
    private static final int maxPerformanceBound = GameLogic.tilePixelHeight;

    private final int[] scaleTable = new int[]{0, 229, 458, 687, 916, 1145, 
    		1374, 1603, 1832, 2061, 2290, 2519, 2748, 2976, 3205, 3433, 
    		3662, 3890, 4118, 4346, 4574, 4802, 5029, 5257, 5484, 5711, 
    		5938, 6165, 6391, 6618, 6844, 7070, 7296, 7521, 7746, 7971, 
    		8196, 8421, 8645, 8869, 9093, 9317, 9540, 9763, 9986, 10208, 
    		10431, 10652, 10874, 11095, 11316, 11537, 11757, 11977, 12197, 
    		12416, 12635, 12853, 13071, 13289, 13507, 13724, 13940, 14157, 
    		14373, 14588, 14803, 15018, 15232, 15446, 15660, 15873, 16085, 
    		16297, 16509, 16720, 16931, 17142, 17352, 17561, 17770, 17979, 
    		18187, 18394, 18601, 18808, 19014, 19220, 19425, 19630, 19834, 
    		20038, 20241, 20444, 20646, 20848, 21049, 21250, 21450, 21649, 
    		21848, 22047, 22245, 22443, 22640, 22836, 23032, 23227, 23422, 
    		23616, 23810, 24003, 24196, 24388, 24580, 24771, 24961, 25151, 
    		25340, 25529, 25717, 25905, 26092, 26278, 26464, 26649, 26834, 
    		27018, 27202, 27385, 27568, 27750, 27931, 28112, 28292, 28471, 
    		28650, 28829, 29007, 29184, 29361, 29537, 29712, 29887, 30062, 
    		30236, 30409, 30582, 30754, 30925, 31096, 31266, 31436, 31605, 
    		31774, 31942, 32109, 32276, 32442, 32608, 32773, 32938, 33101, 
    		33265, 33428, 33590, 33751, 33913, 34073, 34233, 34392, 34551, 
    		34709, 34867, 35024, 35180, 35336, 35492, 35646, 35801, 35954, 
    		36107, 36260, 36412, 36563, 36714, 36864, 37014, 37163, 37312, 
    		37460, 37607, 37754, 37901, 38047, 38192, 38337, 38481, 38624, 
    		38768, 38910, 39052, 39194, 39335, 39475, 39615, 39754, 39893, 
    		40032, 40169, 40307, 40443, 40580, 40715, 40850, 40985, 41119, 
    		41253, 41386, 41519, 41651, 41782, 41913, 42044, 42174, 42303, 
    		42432, 42561, 42689, 42817, 42944, 43070, 43196, 43322, 43447, 
    		43572, 43696, 43819, 43943, 44065, 44188, 44309, 44431, 44551, 
    		44672, 44792, 44911, 45030, 45148, 45266, 45384, 45501, 45618, 
    		45734, 45849, 45965};
    	
    private final int[] octantOffsetY = new int[] {0, -1, 0, 1, 0, 1, 0, -1};
    private final int[] octantOffsetX = new int[] {-1, 0, 1, 0, 1, 0, -1, 0};
    private final int[] dirOffsetY = new int[] {0, 1, 0, -1, 0};
    private final int[] dirOffsetX = new int[] {1, 0, -1, 0, 0};

    private int tileVariant = 0;
    private boolean useFixedVariant = false;
    private boolean useRandomVariant = false;
    private boolean useMixedVariant = false;

    /**
     * Budget range set by buildLayout before filling. placeBlock scales midPoint and tempSub by
     * where the overall budget falls between minCost and maxCost.
     */
    public int minCost = 0;
    public int maxCost = 0;

    /**
     * Number of generated tile objects already written for the current level. buildLayout adds it
     * to each block's start index and compares it with the per-difficulty cap in
     * GameConfig.valueTable47.
     */
    private int extraTiles = 0;

    /**
     * Output of placeBlock: how many tile objects the last block wrote into GameLogic.tileObjects.
     */
    private int blockTileCount = 0;

    private int blockCostOffset = 0;
    /**
     * Output of placeBlock: the block's accumulated cost, which buildLayout subtracts from the
     * remaining budget only when the block wrote tiles.
     */
    private int blockConsumed = 0;

    /**
     * Set once the first pairing marker (kind 1, palette 7) has been written. buildLayout clears
     * it for each level and keeps filling blocks until it is set.
     */
    private boolean hasOpenPair;
    /**
     * Set once the second marker (kind 6, palette 8) is written. It is only sought when
     * specialAllowed is true and the first marker already exists.
     */
    private boolean hasExtraPair;

    /**
     * Packed (x, y, width, height) block codes from partitionRegion, one byte each as in
     * packBlock. Every block has even, nonzero sides inside a 10×8 area, so each covers at least 4
     * cells; that caps the count at 20, within the 32 slots.
     */
    private int[] blockCodes;

    /**
     * The four cells of the current 2×2 quad in placeBlock. Slots 0 and 1 are the top row and
     * slots 2 and 3 the bottom row, the row-major order that sumOccupiedCells walks with an offset
     * of 0 or 2.
     */
    private PackedCell[] quadTiles;

    /**
     * Rows of layoutTable offered by buildLayout. At difficulty 4 one of three options is drawn at
     * random, and an index of -1 sends the draw round again. While layoutIndexC stays -1, the
     * third option is therefore never taken.
     */
    private int layoutIndexA = 0;
    private int layoutIndexB = 1;
    private int layoutIndexC = -1;

    /**
     * Per-cell weights for the 8-row by 20-column level grid, read as [y][x]. Grid row 0 sits 3
     * rows down in tile coordinates. A zero weight makes placeBlock's regular fill put a kind-2
     * placeholder in that cell. sumGrid over the chosen table sets maxCost.
     */
    private final int[][] weightTableA = new int[][]{
        new int[]{1925, 1931, 1927, 1927, 1927, 1921, 1914, 1914, 1910, 
        		1904, 1898, 1896, 1890, 1883, 1883, 1877, 1870, 1862, 
        		1858, 1853},
        new int[]{1896, 1892, 1901, 1907, 1916, 1916, 1918, 1923, 1925, 
        		1932, 1932, 1934, 1942, 1945, 1951, 1953, 1955, 1955, 
        		1955, 1957},
        new int[]{1819, 1814, 1817, 1822, 1826, 1824, 1827, 1821, 1819, 
        		1821, 1821, 1824, 1824, 1827, 1826, 1827, 1827, 1822, 
        		1819, 1817},
        new int[]{1838, 1828, 1833, 1835, 1835, 1835, 1833, 1827, 1828, 
        		1832, 1832, 1828, 1832, 1835, 1836, 1839, 1841, 1838, 
        		1833, 1835},
        new int[]{1864, 1858, 1853, 1853, 1852, 1846, 1838, 1834, 1828, 
        		1822, 1819, 1819, 1819, 1818, 1821, 1821, 1817, 1814, 
        		1812, 1815},
        new int[]{1814, 1903, 1901, 1900, 1896, 1896, 1891, 1891, 1887, 
        		1889, 1893, 1894, 1904, 1911, 1921, 1928, 1938, 1947, 
        		1954, 1851},
        new int[]{1915, 1892, 1883, 1876, 1867, 1853, 1844, 1842, 1836, 
        		1837, 1835, 1833, 1842, 1844, 1853, 1863, 1873, 1881, 
        		1890, 1901},
        new int[]{2156, 2124, 2112, 2093, 2076, 2062, 2049, 2040, 2034, 
        		2026, 2028, 2034, 2039, 2048, 2060, 2076, 2093, 2108, 
        		2121, 2136}
    };

    /**
     * Second weight table, with the same 8×20 shape and [y][x] indexing as weightTableA. It is
     * chosen by mode 1 or by the second layout option at difficulty 4.
     */
    private final int[][] weightTableB = new int[][]{
        new int[]{2151, 1908, 1992, 2065, 2140, 2204, 2153, 1910, 1822, 0, 0, 
        		1780, 1909, 2153, 2204, 2147, 2072, 1996, 1914, 2147},
        new int[]{1800, 2131, 1890, 1974, 2019, 2062, 2115, 2104, 2075, 
        		15692, 14485, 2149, 2143, 2125, 2051, 1987, 1934, 1846, 
        		2073, 1752},
        new int[]{1758, 1694, 1722, 1777, 1858, 1821, 1902, 1941, 1908, 0, 
        		0, 1850, 1930, 1897, 1837, 1882, 1813, 1763, 1741, 1796},
        new int[]{1674, 1662, 1606, 1646, 1713, 1717, 1849, 2000, 2086, 
        		9323, 9257, 2086, 2001, 1858, 1720, 1711, 1643, 1604, 
        		1661, 1664},
        new int[]{1907, 1784, 1748, 1684, 1661, 1697, 1848, 1939, 2142, 0, 
        		0, 2147, 1936, 1848, 1701, 1665, 1687, 1744, 1780, 1893},
        new int[]{2092, 2032, 1951, 1900, 1852, 1746, 1783, 2011, 2436, 
        		7955, 7912, 2560, 2006, 1779, 1739, 1843, 1891, 1939, 
        		2017, 2064},
        new int[]{2748, 2608, 2533, 2467, 2357, 2255, 2163, 2772, 3842, 0, 
        		0, 3787, 2778, 2172, 2268, 2376, 2497, 2570, 2651, 2773},
        new int[]{6498, 6240, 6016, 5812, 5602, 5346, 5167, 5010, 4936, 1395, 
        		1395, 4936, 5012, 5165, 5338, 5590, 5794, 5995, 6210, 6425}
    };
    
    /**
     * Third weight table of the same 8×20 shape, created in the constructor. It is chosen by mode
     * 2 or by the third layout option.
     */
    private final int[][] weightTableC;

    /**
     * Templates for 2-wide, 4-tall blocks. Index 0 holds the entry count. Each entry holds its
     * cell count, then the minimum GameLogic.difficulty, then the index of the next entry,
     * followed by that many packed cells read through PackedCell. The first entry starts at index
     * 1 and the last one links back to 1, so the entries form a ring. Here there are six entries,
     * with 4, 4, 4, 4, 3 and 2 cells.
     */
    private final int[] template2x4 = new int[]{
        6, 4, 1, 8, 564133920, 564133921, 563085314, 563085315, 
        4, 1, 15, 564133888, 564133889, 564133922, 564133923, 
        4, 1, 22, 564133920, 564133889, 564133922, 564133891, 
        4, 1, 29, 563085312, 563085345, 563085314, 563085347, 
        3, 1, 35, 1099956224, 564133922, 564133891, 
        2, 1, 1, 1099956225, 1099956227
    };
    /**
     * Templates for 4-wide, 2-tall blocks, in the same ring format: four entries, the last linking
     * back to index 1.
     */
    private final int[] template4x2 = new int[]{
        4, 2, 1, 6, 1101004800, 1101004865, 
        2, 1, 11, 1101004864, 1101004801, 
        4, 1, 18, 563085312, 563085376, 563085345, 563085409, 
        2, 1, 1, 1101004801, 1101004865
    };
    /**
     * Templates for 4×4 blocks in the same ring format: eleven entries, each starting at the index
     * the previous entry names.
     */
    private final int[] template4x4 = new int[]{
        11, 4, 1, 8, 563085312, 563085408, 563085315, 563085411, 
        4, 1, 15, 563085313, 564133953, 563085346, 564133986, 
        5, 1, 23, 563085312, 563085408, 1637875745, 563085315, 563085411, 
        4, 1, 30, 1637875712, 1636827200, 1637875714, 1636827202, 
        2, 1, 35, 1636827200, 1636827138, 
        2, 1, 40, 1637875712, 1637875778, 
        4, 1, 47, 1099956288, 1099956225, 1099956290, 1099956227, 
        4, 1, 54, 1101004800, 1101004865, 1101004802, 1101004867, 
        4, 1, 61, 1101004800, 1101004864, 1101004802, 1101004866, 
        4, 1, 68, 1101004800, 564133984, 564133891, 1101004867, 
        4, 1, 1, 564133888, 1101004864, 1101004803, 564133987
    };
    /**
     * Templates for 6×6 blocks, 26 entries in the same ring format. Some entries need difficulty 2
     * or 3 before the scan in placeBlock will try them.
     */
    private final int[] template6x6 = new int[]{
        26, 4, 1, 8, 1637875776, 1637875714, 1637875842, 1637875780, 
        5, 1, 16, 1637875712, 1637875840, 1637875778, 1637875716, 1637875844, 
        7, 1, 26, 1099956288, 1099956225, 1099956353, 1637875778, 1099956228, 1099956356, 1099956293, 
        7, 1, 36, 1636827200, 1099956225, 1099956353, 1101004804, 1101004932, 564133893, 564134053, 
        16, 1, 55, 1101004800, 1101004864, 1101004928, 564133889, 564134049, 564133890, 564134050, 564133891, 564133955, 564134051, 564133892, 564133956, 564134052, 1101004805, 564133957, 564134053, 
        10, 1, 68, 1101004832, 1101004896, 564133921, 564134017, 1099956227, 1099956355, 563085348, 563085444, 563085349, 563085445, 
        8, 1, 79, 1101004800, 1101004864, 1637875840, 564133889, 564133890, 564133891, 1637875716, 1101004933, 
        18, 1, 100, 564133889, 564133921, 564133953, 564133985, 564134017, 564134049, 564133891, 564133923, 564133955, 564133987, 564134019, 564134051, 563085317, 563085349, 563085381, 563085413, 563085445, 563085477, 
        12, 1, 115, 564133888, 563085408, 564133921, 563085441, 564133954, 563085474, 563085315, 564133987, 563085348, 564134020, 563085381, 564134053, 
        8, 2, 126, 1110443008, 1110443072, 1637875840, 573572097, 573572098, 573572099, 1637875716, 1101004933, 
        18, 2, 147, 573572128, 573572192, 573572256, 573572129, 573572193, 573572257, 573572130, 573572194, 573572258, 573572131, 573572195, 573572259, 573572132, 573572196, 573572260, 573572133, 573572197, 573572261, 
        18, 2, 168, 564133920, 573572192, 564134048, 573572129, 564133985, 573572257, 564133922, 573572194, 564134050, 573572131, 564133987, 573572259, 564133924, 573572196, 564134052, 573572133, 564133989, 573572261, 
        12, 2, 183, 573572160, 564134048, 573572129, 564134017, 573572098, 564133986, 564133955, 573572259, 564133924, 573572228, 564133893, 573572197, 
        7, 2, 193, 1110443072, 1110443009, 1110443137, 1637875778, 1110443012, 1110443140, 1110443077, 
        8, 2, 204, 1110443008, 1110443136, 1101004865, 1647313922, 1647314050, 1101004868, 1110443013, 1110443141, 
        16, 2, 223, 1110443008, 1110443072, 1110443136, 573572097, 573572257, 573572098, 573572258, 573572099, 573572163, 573572259, 573572100, 573572164, 573572260, 1110443013, 573572165, 573572261, 
        10, 3, 236, 1119882272, 1119882336, 573572129, 573572225, 1119882243, 1119882371, 573572132, 573572228, 573572133, 573572229, 
        8, 3, 247, 1119882240, 1119882304, 1656753280, 583011329, 583011330, 583011331, 1656753156, 1119882373, 
        8, 3, 258, 1110443008, 1110443072, 1656753280, 573572097, 573572098, 573572099, 1656753156, 1110443141, 
        18, 3, 279, 564133889, 564133921, 564133953, 564133985, 564134017, 564134049, 564133891, 573572131, 564133955, 573572195, 564134019, 573572259, 583011333, 564133925, 583011397, 564133989, 583011461, 564134053, 
        18, 3, 300, 573572096, 573572128, 573572160, 573572192, 573572224, 573572256, 583011330, 583011362, 583011394, 583011426, 583011458, 583011490, 573572100, 573572132, 573572164, 573572196, 573572228, 573572260, 
        18, 3, 321, 583011329, 583011361, 583011393, 583011425, 583011457, 583011489, 573572099, 573572131, 573572163, 573572195, 573572227, 573572259, 583011333, 583011365, 583011397, 583011429, 583011461, 583011493, 
        18, 3, 342, 583011328, 583011392, 583011456, 583011329, 583011393, 583011457, 583011330, 583011394, 583011458, 583011331, 583011395, 583011459, 583011332, 583011396, 583011460, 583011333, 583011397, 583011461, 
        12, 3, 357, 573572096, 583011424, 573572129, 583011457, 573572162, 583011490, 583011331, 573572195, 583011364, 573572228, 583011397, 573572261, 
        7, 3, 367, 1110443072, 1110443009, 1110443137, 1656753218, 1110443012, 1110443140, 1110443077, 
        16, 3, 1, 1119882240, 1119882304, 1119882368, 583011329, 583011489, 583011330, 583011490, 583011331, 583011395, 583011491, 583011332, 583011396, 583011492, 1119882245, 583011397, 583011493
    };
    /**
     * Templates for 6-wide, 2-tall blocks: four entries in the ring format.
     */
    private final int[] template6x2 = new int[]{
        4, 2, 1, 6, 1637875712, 1637875840, 
        6, 1, 15, 563085344, 563085408, 563085472, 563085313, 563085377, 563085441, 
        3, 1, 21, 1099956288, 1099956225, 1099956353, 
        3, 1, 1, 1099956224, 1099956352, 1099956289
    };
    /**
     * Templates for 4-wide, 6-tall blocks: 19 entries, with minimum difficulties rising from 1 to
     * 3 along the ring.
     */
    private final int[] template4x6 = new int[]{
        19, 12, 1, 16, 564133888, 564133984, 564133889, 564133985, 564133890, 564133986, 564133891, 564133987, 564133892, 564133988, 564133893, 564133989, 
        6, 1, 25, 1101004800, 1101004801, 1101004802, 1101004803, 1101004804, 1101004805, 
        6, 1, 34, 1101004800, 1101004801, 1101004865, 1101004804, 1101004868, 1101004805, 
        6, 1, 43, 1101004864, 1101004801, 1101004865, 1101004804, 1101004868, 1101004869, 
        6, 1, 52, 1101004864, 1101004865, 1101004866, 1101004867, 1101004868, 1101004869, 
        3, 1, 58, 1637875712, 1637875714, 1637875716, 
        3, 1, 64, 1637875776, 1637875778, 1637875780, 
        12, 2, 79, 564133888, 573572192, 573572097, 564133985, 564133890, 573572194, 573572099, 564133987, 564133892, 573572196, 573572101, 564133989, 
        6, 2, 88, 1101004800, 1101004801, 1110443010, 1110443011, 1101004804, 1101004805, 
        6, 2, 97, 1101004864, 1101004865, 1110443074, 1110443075, 1101004868, 1101004869, 
        6, 2, 106, 1101004800, 1110443009, 1110443073, 1110443012, 1110443076, 1101004805, 
        6, 2, 115, 1101004864, 1110443009, 1110443073, 1110443012, 1110443076, 1101004869, 
        3, 2, 121, 1647313920, 1637875714, 1647313924, 
        3, 2, 127, 1647313984, 1637875778, 1647313988, 
        12, 3, 142, 564133888, 583011424, 583011329, 564133985, 564133890, 583011426, 583011331, 564133987, 564133892, 583011428, 583011333, 564133989, 
        6, 3, 151, 1101004800, 1110443009, 1119882242, 1119882243, 1110443012, 1101004805, 
        6, 3, 160, 1101004864, 1110443073, 1119882306, 1119882307, 1110443076, 1101004869, 
        3, 3, 166, 1656753152, 1637875714, 1656753156, 
        3, 3, 1, 1656753216, 1637875778, 1656753220
    };
    /**
     * Templates for 4-wide, 8-tall blocks: 19 entries in the same format. Such a block spans every
     * row of the grid.
     */
    private final int[] template4x8 = new int[]{
        19, 16, 1, 20, 564133888, 564133984, 564133889, 564133985, 564133890, 564133986, 564133891, 564133987, 564133892, 564133988, 564133893, 564133989, 564133894, 564133990, 564133895, 564133991, 
        8, 1, 31, 1101004800, 1101004801, 1101004802, 1101004803, 1101004804, 1101004805, 1101004806, 1101004807, 
        8, 1, 42, 1101004800, 1101004801, 1101004802, 1101004866, 1101004805, 1101004869, 1101004806, 1101004807, 
        8, 1, 53, 1101004864, 1101004865, 1101004802, 1101004866, 1101004805, 1101004869, 1101004870, 1101004871, 
        8, 1, 64, 1101004864, 1101004865, 1101004866, 1101004867, 1101004868, 1101004869, 1101004870, 1101004871, 
        4, 1, 71, 1637875712, 1637875714, 1637875716, 1637875718, 
        4, 1, 78, 1637875776, 1637875778, 1637875780, 1637875782, 
        16, 2, 97, 564133888, 573572192, 573572097, 564133985, 564133890, 573572194, 573572099, 564133987, 564133892, 573572196, 573572101, 564133989, 564133894, 573572198, 573572103, 564133991, 
        8, 2, 108, 1101004800, 1101004801, 1101004802, 1110443011, 1110443012, 1101004805, 1101004806, 1101004807, 
        8, 2, 119, 1101004864, 1101004865, 1101004866, 1110443075, 1110443076, 1101004869, 1101004870, 1101004871, 
        8, 2, 130, 1101004800, 1101004801, 1110443010, 1110443074, 1110443013, 1110443077, 1101004806, 1101004807, 
        8, 2, 141, 1101004864, 1101004865, 1110443010, 1110443074, 1110443013, 1110443077, 1101004870, 1101004871, 
        4, 2, 148, 1647313920, 1637875714, 1637875716, 1647313926, 
        4, 2, 155, 1647313984, 1637875778, 1637875780, 1647313990, 
        16, 3, 174, 564133888, 583011424, 583011329, 564133985, 564133890, 583011426, 583011331, 564133987, 564133892, 583011428, 583011333, 564133989, 564133894, 583011430, 583011335, 564133991, 
        8, 3, 185, 1101004800, 1101004801, 1110443010, 1119882243, 1119882244, 1110443013, 1101004806, 1101004807, 
        8, 3, 196, 1101004864, 1101004865, 1110443074, 1119882307, 1119882308, 1110443077, 1101004870, 1101004871, 
        4, 3, 203, 1656753152, 1637875714, 1637875716, 1656753158, 
        4, 3, 1, 1656753216, 1637875778, 1637875780, 1656753222
    };
    
    /**
     * Per-template palette modes for palettes 0, 1 and 2. placeBlock draws each from 0..2 when a
     * template is chosen, and computeOrientation interprets them.
     */
    private int variantA;
    private int variantB;
    private int variantC;
    
    /**
     * Flipped on every nextVariant call, so mode 1 alternates between rotated and unrotated
     * palettes across a template's cells.
     */
    private boolean toggleA;
    private boolean toggleB;
    private boolean toggleC;
    
    private int cyclePhase = 0;
    
    private int spareIndexA = 0;
    private int spareIndexB = 0;
    private int spareIndexC = 0;
    private int spareIndexD = 0;
    private int spareIndexE = 0;
    
    private int[] rowSums;
    
    private final int[][][] offsetPairs = new int[][][]{{{2, 6}, {0, 6}, {0, 4}}, {{0, 2}, {0, 0}, {6, 4}}, {{0, 4}, {2, 4}, {2, 6}}};
    
    private int[] tileBoundsA;
    private int[] tileBoundsB;

    private static int[][] scratchGrid;
    
    // Each layout starts with the number of (type, x, y) placements that follow from index 4.
    public final int[][] layoutTable = new int[][]{
    		 	 {0,     20000,     60000, 0},
        {4,     30000,     80000, 0, 2, 9, 3, 2, 9, 5, 2, 9, 7, 2, 9, 9},
        {8,        40000,  90000, 0, 1, 2, 6, 1, 7, 6, 1, 12, 6, 1, 17, 6, 1, 2, 7, 1, 7, 7, 1, 12, 7, 1, 17, 7},
	    {3,         50000, 110000, 0, 3, 7, 6, 3, 9, 6, 3, 11, 6},
	    {4,         60000, 120000, 0, 2, 9, 4, 3, 6, 6, 3, 12, 6, 2, 9, 9},
	    {10,           80000, 150000, 0, 2, 6, 4, 2, 12, 4, 2, 9, 5, 1, 2, 6, 1, 17, 6, 2, 9, 7, 1, 2, 7, 1, 17, 7, 2, 6, 9, 2, 12, 9},
	    {9,            100000, 200000, 0, 2, 5, 4, 2, 13, 4, 2, 7, 5, 2, 11, 5, 3, 9, 6, 2, 7, 8, 2, 11, 8, 2, 5, 9, 2, 13, 9},
	    {6,              150000, 300000, 0, 2, 2, 9, 2, 4, 9, 2, 8, 9, 2, 10, 9, 2, 14, 9, 2, 16, 9}
    };
    
    /**
     * Row of layoutTable whose fixed (type, x, y) placements buildLayout appends after the
     * generated tiles.
     */
    public int[] currentLayout;

    public int layoutCount = 0;
    public int[] lastLayout = null;

    private int[] layoutSlots;

    /**
     * Shared generator created by init. getInstance returns null until init has run.
     */
    private static LevelGenerator instance = null;

    /**
     * Starts on layoutTable row 0, whose count of 0 means no fixed placements. scratchGrid is
     * static, so each construction replaces it for every instance.
     */
    private LevelGenerator() {
        this.currentLayout = this.layoutTable[0];
        this.blockCodes = new int[32];
        this.quadTiles = new PackedCell[4];
        this.tileBoundsA = new int[218];
        this.tileBoundsB = new int[218];
        
        scratchGrid = new int[8][20];
        this.rowSums = new int[8];

        this.layoutSlots = new int[2 * (this.layoutTable.length - 1)];

        this.weightTableC = new int[8][20];
    }

    public static LevelGenerator getInstance() {
        return instance;
    }

    public static void init() {
        // Replaces the shared generator. This also returns performance, the pairing flags and the
        // layout choice to their starting values.
        instance = new LevelGenerator();
    }

    /**
     * Starts a new sampling window. With the divisor at 1, updatePerformance averages totalCost
     * over one sample until incrementSampleCount raises it.
     */
    public void resetPerformance() {
        this.totalCost = 0;
        this.costSampleCount = 1; // avoid division by zero
    }

    public void incrementSampleCount() {
        // Call once per extra sample so that updatePerformance divides totalCost by the true
        // number of samples.
        this.costSampleCount++;
    }

    public void advanceCyclePhase()
    {
    	if (this.cyclePhase == 5)
    	{
    		cyclePhase = 0;
    	}
    }

    // Function to calculate the total score for the heat map.
    public void accumulateCost(int mode, int shape, int colour, int gridX, int gridY) {
        // The mode selects weight table A, B or C. Any other mode returns without adding to
        // totalCost.
        int[][] activeWeightTable;

        if (mode == 0) {
			activeWeightTable = this.weightTableA;
		} else if (mode == 1) {
			activeWeightTable = this.weightTableB;
		} else if (mode == 2) {
			activeWeightTable = this.weightTableC;
		} else {
			return;
		}

        // The piece is scored at (gridX, gridY - 3) with a block origin of 0,0. Tile rows sit 3
        // below weight-table rows, so subtracting 3 turns a tile y back into a table row.
        // scoreRegion returns the kind's weight factor times the smallest positive weight under
        // the piece.
        this.totalCost += scoreRegion(activeWeightTable, shape, colour, 0, 0, gridX - 0, gridY - 3);
    }

    // Folds the average cost of the last samples, clamped around the current value, into the running performance.
    public void updatePerformance() {
        int aimedCost = 0;
        int lowerBound = 0;
        int upperBound = 0;

        // Incremented before averaging, so the first update gives the old value and the new sample
        // equal weight.
        this.performanceSamples++;
        // Only difficulties 1 to 4 set the window of 50% to 150% of the current performance. Any
        // other difficulty leaves both bounds at 0, and the clamp below then forces the sample to
        // 0.
        switch (GameLogic.difficulty) {
            case 1:
            case 2:
            case 3:
            case 4:
                lowerBound = 50 * this.performance / 100;
                upperBound = 150 * this.performance / 100;
                break;
        }

        Notifier.showMessage(new StringBuffer().append("threshold min ").toString() + lowerBound);
        Notifier.showMessage(new StringBuffer().append("threshold max ").toString() + upperBound);

        // Average cost per sample since resetPerformance. It needs costSampleCount to be at least
        // 1.
        aimedCost = this.totalCost / this.costSampleCount;
        Notifier.showMessage(new StringBuffer().append("old performance was ").append(this.performance).append(" and the current performance was ").append(aimedCost).toString());

        // Clamping limits how far one sample can pull the estimate. With performance 30000, the
        // sample is held within 15000..45000.
        if (aimedCost <= lowerBound) {
            aimedCost = lowerBound;
        } else if (aimedCost >= upperBound) {
            aimedCost = upperBound;
        }

        // Weighted average with n = performanceSamples: new = (old * n + sample) / (n + 1). For
        // example, on the first call with performance 30000 and an average of 60000, the sample is
        // clamped to 45000 and (30000 * 1 + 45000) / 2 = 37500.
        this.performance = (this.performance * this.performanceSamples + aimedCost) / (this.performanceSamples + 1);
        // Hard limits applied regardless of difficulty, so the estimate never drops below its
        // starting value of 30000.
        this.performance = Math.max(30000, Math.min(3000000, this.performance));

        Notifier.showMessage(new StringBuffer().append("new performance is ").append(this.performance).toString());
    }

    // Map the performance to a desired difficulty based on an performace interval, p1-p2.
    public int getDifficulty2() {
        int difficulty = 0;
        int p1 = 0;
        int p2 = 0;
        int d2min = 0;
        int d2max = 0;

        // Each difficulty maps the performance interval p1..p2 linearly onto the output range
        // d2min..d2max.
        switch (GameLogic.difficulty) {
            case 1:
                p1 = 30000;
                p2 = 60000;
                d2min = 30000;
                d2max = 45000;
                break;
            case 2:
                p1 = 40000;
                p2 = 80000;
                d2min = 40000;
                d2max = 60000;
                break;
            case 3:
                p1 = 50000;
                p2 = 100000;
                d2min = 50000;
                d2max = 100000;
                break;
            case 4:
                p1 = 80000;
                p2 = 320000;
                d2min = 80000;
                d2max = 3000000;
                break;
        }
        
        
        // Interpolation, then clamping to d2min..d2max. For example, at difficulty 1 with
        // performance 45000: 15000 * 15000 / 30000 + 30000 = 37500. Performance at or below 30000
        // gives 30000, and performance at or above 60000 gives 45000.
        difficulty = Math.max(d2min, Math.min(d2max, (d2max - d2min) * (this.performance - p1) / (p2 - p1) + d2min));
        
        Notifier.showMessage(new StringBuffer().append("getDifficulty() == ").append(difficulty).toString());
        return difficulty;
    }

    // Generates a new level and returns the number of tiles written.
    public int generate(int mode, int shape, int colour, boolean specialAllowed) {
        if (isFirstCall) {
            isFirstCall = false;
        }
        
        // colour is passed on as the cost budget targetTiles. mode becomes the levelTileMap slot
        // and shape the first index into GameLogic.tileObjects.
        return buildLayout(colour, mode, shape, specialAllowed);
    }

    // Generates a layout of the specified budget using the set difficulty.
    public int buildLayout(int targetTiles, int mode, int shape, boolean specialAllowed) {
        int layoutId = -1;
        int layoutEntry = 0;
        int[][] activeWeightTable = null;

        int splitA;
        // The pairing flags are per level. placeBlock sets them as it writes the markers.
        this.hasOpenPair = false;
        this.hasExtraPair = false;
        
        // Partitions only the left 10 columns of the 8-row grid, an area of 80 cells. placeBlock
        // produces the right 10 columns by mirroring each written cell across the 20-column width.
        splitA = partitionRegion(0, 0, 0, 10, 8, 10);
        // Shuffling randomizes the visiting order. It also varies which blocks are second-to-last
        // and last, the positions placeBlock uses for the two pairing markers.
        shuffleBlocks(splitA);

        // Select the layout; an index of -1 means that choice is retried.
        // 0 is the layout used by default.

        if (GameLogic.difficulty == 4) {
            // Each draw picks a layout index together with its weight table and table number. A
            // draw that yields index -1 repeats the loop.
            while (layoutId == -1) {
                switch (Math.abs(GameLogic.random.nextInt()) % 3) {
                    case 0:
                    		layoutEntry = 0;
                    		layoutId = layoutIndexA;
                    		activeWeightTable = weightTableA;
                    		break;
                    case 1:
                        layoutEntry = 1;
                        layoutId = layoutIndexB;
                        activeWeightTable = weightTableB;
                        break;
                    case 2:
                        layoutEntry = 2;
                        layoutId = layoutIndexC;
                        activeWeightTable = weightTableC;
                        break;
                }
            }
            this.currentLayout = this.layoutTable[layoutId];
        } else {
            // Below difficulty 4 the first layout choice and weight table A are always used, and
            // the recorded table number stays 0.
            this.currentLayout = this.layoutTable[this.layoutIndexA];
            activeWeightTable = this.weightTableA;
        }

        this.minCost = 30000;
        // maxCost is twice the total weight of the chosen table. placeBlock uses the
        // minCost..maxCost span to turn the level budget into merge probabilities.
        this.maxCost = sumGrid(activeWeightTable) * 4 / 2;
        
        this.tileVariant = 0;
        this.useFixedVariant = false;
        this.useRandomVariant = false;
        this.useMixedVariant = false;

        // The roll picks a palette style: 0..14 is fixed variant 1, added to kind-3 palettes when
        // mirroring; 15..24 is one random variant for all pieces; 25..44 is a new variant for each
        // block; 45..99 gives each piece its own palette.
        int randomSample = Math.abs(GameLogic.random.nextInt()) % 100;
        if (randomSample < 15) {
            this.useFixedVariant = true;
            this.tileVariant = 1;
        } else if (randomSample < 25) {
            this.useRandomVariant = true;
            this.tileVariant = Math.abs(GameLogic.random.nextInt()) % 4;
        } else if (randomSample < 45) {
            this.useMixedVariant = true;
        }

        int layoutPlaced = 0;
        int areaCovered = 0;
        int blockCost = 0;
        int remainingArea = 80;
        // blockCost is the budget per cell of the 80-cell area. For example, targetTiles 80000
        // gives 1000 per cell.
        blockCost = targetTiles / remainingArea;
        int remainingBudget = targetTiles;
        
        this.extraTiles = 0;
        for (int i = 0; i < splitA; ++i) {
            int blockWidth = getBlockWidth(this.blockCodes[i]);
            int blockHeight = getBlockHeight(this.blockCodes[i]);
            // lowBudget is the block's area times the per-cell budget. highBudget adds 10% plus 1,
            // so the range is never empty, which the modulo in placeBlock needs. For example, a
            // 4×4 block at 1000 per cell gets 16000 and 17601.
            int lowBudget = Math.max(0, blockWidth * blockHeight * blockCost);
            int highBudget = lowBudget + 10 * lowBudget / 100 + 1;
            // maxExtra becomes 1 once the tiles written reach the cap for this difficulty; the cap
            // table is indexed by difficulty - 1.
            int maxExtra = (this.extraTiles >= GameConfig.valueTable47[GameLogic.difficulty - 1]) ? 1 : 0;
            boolean needsFill = false;
            // A block is filled while budget remains and the cap is not reached, or while the
            // first marker is still missing. Failing both, it is filled only when specialAllowed
            // is true and the second marker is missing.
            needsFill = remainingBudget > 0 && maxExtra == 0 || !this.hasOpenPair;
            needsFill = !needsFill ? specialAllowed && !this.hasExtraPair : needsFill;
            
            if (!needsFill) {
                areaCovered += blockWidth * blockHeight;
            } else {
                if (this.useMixedVariant) {
                    // Mixed style draws a fresh variant for each filled block, shared by all of
                    // that block's pieces.
                    this.tileVariant = Math.abs(GameLogic.random.nextInt()) % 4;
                }

                // The start index skips the tiles written by earlier blocks. layoutPlaced is still
                // 0 during this loop, so the fixed placements land after all generated tiles.
                placeBlock(activeWeightTable, i, splitA, shape + this.extraTiles + layoutPlaced, lowBudget, highBudget, targetTiles, specialAllowed);
                // Budget is charged only when the block actually wrote tiles. A block that
                // returned early leaves the remaining budget unchanged.
                if (this.blockTileCount > 0) {
                    this.extraTiles += this.blockTileCount;
                    remainingBudget -= this.blockConsumed;
                    areaCovered += blockWidth * blockHeight - this.blockCostOffset;
                }
            }
            // Spreading what is left over the cells still to visit lets later blocks absorb
            // earlier over- or underspending. For example, with 80000 left and a first 4×4 block
            // consuming 18000, the remaining 62000 over 64 cells gives 968 per cell. After the
            // last block, remainingArea is 0 and the division is skipped.
            remainingArea -= blockWidth * blockHeight;
            if (remainingArea > 0) {
                blockCost = remainingBudget / remainingArea;
            }
        }
        
        // Append the fixed placements of the current layout.
        for (int i = 4; i < 3 * this.currentLayout[0] + 4; i += 3) {
            PackedCell tempTile = new PackedCell();
            tempTile.configure(this.currentLayout[i + 0], 2, 6, 0, 0, this.currentLayout[i + 1], this.currentLayout[i + 2]);
            GameLogic.tileObjects[layoutPlaced + this.extraTiles + shape] = tempTile;
            layoutPlaced++;
        }

        // Records the level in slot mode: the start index, the total and generated tile counts,
        // the region packed as x 0, y 3, width 20, height 8, the chosen table number, and the
        // budget spent, floored at 0.
        writeLayoutEntry(mode, shape, layoutPlaced + this.extraTiles, this.extraTiles, 0, 3, 20, 8, layoutEntry, Math.max(0, targetTiles - remainingBudget));
        return layoutPlaced + this.extraTiles;
    }

    /**
     * Fills one row of levelTileMap: [1] is the total tile count, [2] the generated count, [3] the
     * packed region, [5] the table number, [6] the budget spent and [7] the start index. [0] and
     * [4] are zero.
     */
    private void writeLayoutEntry(int slot, int startIndex, int tileCount, int extraCount, int ox, int oy, int width, int height, int mode, int budget) {
        GameLogic.levelTileMap[slot][0] = 0;
        GameLogic.levelTileMap[slot][1] = tileCount;
        GameLogic.levelTileMap[slot][2] = extraCount;
        // Uses the same byte packing as packBlock, so getBlockX, getBlockY, getBlockWidth and
        // getBlockHeight can decode the region.
        GameLogic.levelTileMap[slot][3] = (ox & 0xFF) << 24 | (oy & 0xFF) << 16 | (width & 0xFF) << 8 | (height & 0xFF);
        GameLogic.levelTileMap[slot][4] = 0;
        GameLogic.levelTileMap[slot][5] = mode;
        GameLogic.levelTileMap[slot][6] = budget;
        GameLogic.levelTileMap[slot][7] = startIndex;
    }

    // Recursively splits the level grid into a bunch of rectangular regions (gridX, gridY, width, height).
    private int partitionRegion(int blockCount, int gridX, int gridY, int width, int height, int maxWidth) {
        // Thin regions become leaves. A zero-sized quadrant, produced by a split at 0, fails the
        // size check and is dropped.
        if (width <= 2 || height <= 2) {
            if (gridX < maxWidth) {
                if (width > 0 && height > 0) {
                    // Math.min clips the width so that no block crosses maxWidth.
                    this.blockCodes[blockCount++] = packBlock(gridX, gridY, Math.min(width, maxWidth - gridX), height);
                }
            }
        } else if (width <= 8 && height <= 8 && Math.abs(GameLogic.random.nextInt() % 100) > 50) {
            // A region of at most 8×8 stops splitting when the roll is 51..99, about half the
            // time. Larger regions always split.
            if (gridX < maxWidth) {
                blockCodes[blockCount++] = packBlock(gridX, gridY, Math.min(width, maxWidth - gridX), height);
            }
        } else {
            // Splits fall at even offsets: width 10 gives splitX in {0, 2, 4, 6, 8}. Starting from
            // 10×8, all sides stay even, which keeps placeBlock's 2×2 quad walk inside the block.
            // A split of 0 leaves one quadrant equal to its parent, and that quadrant is split
            // again.
            int splitX = 2 * (Math.abs(GameLogic.random.nextInt()) % (width / 2));
            int splitY = 2 * (Math.abs(GameLogic.random.nextInt()) % (height / 2));

            // dir 0..3 gives the top-left, top-right, bottom-left and bottom-right quadrants. Each
            // quadrant's origin and size come from the two split offsets.
            for (int dir = 0; dir < 4; ++dir) {
                int offsetX = gridX + ((dir & 3) == 1 || (dir & 3) == 3 ? splitX : 0);
                int offsetY = gridY + ((dir & 3) == 2 || (dir & 3) == 3 ? splitY : 0);
                int regionWidth = ((dir & 3) == 0 || (dir & 3) == 2) ? splitX : width - splitX;
                int regionHeight = ((dir & 3) == 0 || (dir & 3) == 1) ? splitY : height - splitY;

                // Passing blockCount through the recursion appends leaves to blockCodes in
                // depth-first order.
                blockCount = partitionRegion(blockCount, offsetX, offsetY, regionWidth, regionHeight, maxWidth);
            }
        }
        return blockCount;
    }

    private void shuffleBlocks(int splitA) {
        int tempBlock;
        int swapIndex;

        int remaining = splitA;
        for (int i = 0; i < splitA; ++i) {
            // Swaps position i with a random index below remaining, which shrinks by one each
            // step. remaining equals splitA - i, so it is at least 1 and the modulo is defined.
            swapIndex = Math.abs(GameLogic.random.nextInt()) % remaining;
            tempBlock = blockCodes[i];
            blockCodes[i] = blockCodes[swapIndex];
            blockCodes[swapIndex] = tempBlock;
            --remaining;
        }
    }

    // Fills a rectangular region from a template or at random, keeping its cost within the budget.
    private void placeBlock(int[][] weightTable, int blockIndex, int blockCount, int startIndex, int minCost2, int maxCost2, int currentCost, boolean specialAllowed) {
        int blockCost = 0;
        int tilesPlaced = 0;

        int blockX = getBlockX(this.blockCodes[blockIndex]);
        int blockY = getBlockY(this.blockCodes[blockIndex]);
        int blockWidth = getBlockWidth(this.blockCodes[blockIndex]);
        int blockHeight = getBlockHeight(this.blockCodes[blockIndex]);

        // Random target in minCost2..maxCost2 - 1. The +1 that buildLayout adds to highBudget
        // keeps the divisor above 0.
        int targetCost = minCost2 + Math.abs(GameLogic.random.nextInt()) % (maxCost2 - minCost2);

        // Outputs are reset first, so an early return reports no tiles written and no cost
        // consumed.
        this.blockTileCount = 0;
        this.blockCostOffset = 0;
        this.blockConsumed = 0;

        for (int i = 0; i < this.tiles.length; ++i) {
            this.tiles[i] = null;
        }
        
        // Do not try to fill the region if too small.
        if (blockWidth < 2 || blockHeight < 2) return;

        // Full weight of the block, used below as the denominator that relates the target to what
        // the block could hold.
        for (int y = 0; y < blockHeight; ++y) {
            for (int x = 0; x < blockWidth; ++x) {
                blockCost += weightTable[y + blockY][x + blockX];
            }
        }

        // Abort if region is empty.
        if (blockCost == 0) {
            return;
        }
        
        // Compares the target with the block's full weight in halves. For example, a target of
        // 16500 over a block weight of 30000 gives layout 33000 / 30000 = 1, which selects
        // thresholds 100 and 100, and tempCost 55.
        int layout = Math.min(2 * targetCost / blockCost, 7);
        int chance = chanceThresholds[2 * layout];
        int chance2 = chanceThresholds[2 * layout + 1];
        
        // Percent chance that each cell gets a piece. A roll of 0..99 at or below tempCost passes,
        // so 55 passes 56 rolls in 100.
        int tempCost = Math.min(100 * targetCost / blockCost, 100);
        
        int[] template2 = null;
        boolean tryRegular = true;
        int accumulatedCost = 0;

        // Only these seven sizes have templates. Blocks of any other size always take the regular
        // fill.
        if (blockWidth == 2 && blockHeight == 4) {
            template2 = this.template2x4;
        } else if (blockWidth == 4 && blockHeight == 2) {
            template2 = this.template4x2;
        } else if (blockWidth == 4 && blockHeight == 4) {
            template2 = this.template4x4;
        } else if (blockWidth == 4 && blockHeight == 6) {
            template2 = this.template4x6;
        } else if (blockWidth == 6 && blockHeight == 2) {
            template2 = this.template6x2;
        } else if (blockWidth == 6 && blockHeight == 6) {
            template2 = this.template6x6;
        } else if (blockWidth == 4 && blockHeight == 8) {
            template2 = this.template4x8;
        }

        // Only 40%  of the blocks should use a template
        if (GameLogic.difficulty != 4 && Math.abs(GameLogic.random.nextInt()) % 100 <= 40 && template2 != null) {
            // Template path: it starts at a random entry of the ring, then checks at most every
            // entry once, following the links.
            int selectedTemplate = -1;
            int scanIndex = 1;
            // Each step moves to the entry named by the current entry's link field. The draw of r
            // % count steps picks the starting entry.
            for (int i = Math.abs(GameLogic.random.nextInt()) % template2[0]; i > 0; --i) {
                scanIndex = template2[scanIndex + 2];
            }
            for (int i = 0; i < template2[0]; ++i) {
                // An entry is tried only once the difficulty reaches its minimum; until then the
                // scan follows its link.
                if (GameLogic.difficulty >= template2[scanIndex + 1]) {
                    int templateCost = 0;
                    // Each template cell is scored with block-local coordinates offset by the
                    // block origin.
                    for (int k = 0; k < template2[scanIndex + 0]; ++k) {
                        PackedCell tempTile = new PackedCell(template2[scanIndex + 3 + k]);
                        templateCost += scoreRegion(weightTable, tempTile.getType(), tempTile.getKind(), blockX, blockY, tempTile.getCellX(), tempTile.getCellY());
                    }
                    // An entry whose cost falls outside minCost2..maxCost2 is passed over. If no
                    // entry fits, selectedTemplate stays -1 and the regular fill runs.
                    if (templateCost < minCost2 || templateCost > maxCost2) {
                        scanIndex = template2[scanIndex + 2];
                    } else {
                        accumulatedCost = templateCost;
                        selectedTemplate = scanIndex;
                        break;
                    }
                } else {
                    scanIndex = template2[scanIndex + 2];
                }
            }
            if (selectedTemplate != -1) {
                Notifier.showMessage(new StringBuffer().append("").append(blockWidth).append("x").append(blockHeight).append(" filled with template ").append(selectedTemplate).toString());

                tryRegular = false;
                
                // One rotation serves every cell of the template, so cells that share a palette
                // mode stay consistent with one another.
                int tempRotationSide = Math.abs(GameLogic.random.nextInt()) % 4;
                this.variantA = Math.abs(GameLogic.random.nextInt()) % 3;
                this.variantB = Math.abs(GameLogic.random.nextInt()) % 3;
                this.variantC = Math.abs(GameLogic.random.nextInt()) % 3;
                for (int i = 0; i < template2[selectedTemplate + 0]; ++i) {
                    PackedCell tempTile = new PackedCell(template2[selectedTemplate + 3 + i]);
                    int idCode = tempTile.getType();
                    int xb = tempTile.getCellX();
                    int yb = tempTile.getCellY();
                    // Template cells hold local coordinates. They become absolute by adding blockX
                    // to x and blockY + 3 to y.
                    tempTile.setCellX(0 + blockX + xb);
                    tempTile.setCellY(3 + blockY + yb);

                    // tilesPlaced counts type-3 cells. Any such cell stops this block from
                    // receiving a pairing marker.
                    if (idCode == 3) {
                        ++tilesPlaced;
                    }

                    // Random and mixed styles override the palette. Otherwise palettes 0..2 go
                    // through their template modes and palette 3 is kept.
                    int tempSubtype = tempTile.getPalette();
                    if (this.useRandomVariant || this.useMixedVariant) {
                        tempSubtype = tileVariant;
                    } else {
                        switch (tempSubtype) {
                            case 0:
                            tempSubtype = nextVariantA(tempRotationSide);
                            break;
                            case 1:
                            tempSubtype = nextVariantB(tempRotationSide);
                            break;
                            case 2:
                            tempSubtype = nextVariantC(tempRotationSide);
                            break;
                            case 3:
                            break;
                        }
                    }
                    tempTile.setPalette(tempSubtype);
                    // The scratch index uses the template's own offsets, taken before the shift to
                    // absolute coordinates.
                    this.tiles[xb + blockWidth * yb] = tempTile;
                }
            } 
        } 


		if (tryRegular) {
			for (int y = 0; y < blockHeight; ++y) {
				for (int x = 0; x < blockWidth; ++x) {
					int regionSum = weightTable[blockY + y][blockX + x];
					// A zero-weight cell gets a type-1, kind-2 placeholder with palette 6. Kind-2
					// cells are never written out and they block quad merging.
					if (regionSum == 0) {
						tiles[x + blockWidth * y] = new PackedCell();
						tiles[x + blockWidth * y].configure(1, 2, 6, 0, 0, 0 + blockX + x, 3 + blockY + y);
						continue;
					}
					// The cell is skipped when the target is met, when adding its weight would
					// reach maxCost2, or when the roll exceeds tempCost.
					if (accumulatedCost >= targetCost || accumulatedCost + regionSum >= maxCost2
							|| Math.abs(GameLogic.random.nextInt()) % 100 > tempCost) {
						continue;
					}
					int shapeRoll = Math.abs(GameLogic.random.nextInt()) % 100;
                    
					int tileId = 0;
					int tileMutator = 0;
					int weightMultiplier = 0;
					// Difficulty 1 only yields kind 3, and difficulty 2 yields at most kind 4.
					if (shapeRoll > chance && GameLogic.difficulty != 1) {
						if (shapeRoll > chance2 && GameLogic.difficulty != 2) {
                            
							tileId = 5;
							tileMutator = 5;
							weightMultiplier = 4;
						} else {
							tileId = 4;
							tileMutator = 4;
							weightMultiplier = 2;
						}
					} else {
						tileId = 3;
						// Without the random or mixed style, each kind-3 piece draws its own
						// palette from 0..3.
						tileMutator = !this.useRandomVariant && !this.useMixedVariant
								? Math.abs(GameLogic.random.nextInt()) % 4 : tileVariant;

						weightMultiplier = 1;
					}

					tiles[x + blockWidth * y] = new PackedCell();
					tiles[x + blockWidth * y].configure(1, tileId, tileMutator, 0, 0, 0 + blockX + x, 3 + blockY + y);
					// A piece costs its weight factor times the cell's weight.
					accumulatedCost += weightMultiplier * regionSum;
				}
			}
            
			// midPoint falls linearly from 50 at minCost to 0 at maxCost, and tempSub from 50 to
			// 25. For example, with minCost 30000, maxCost 230000 and budget 130000: midPoint =
			// -5000000 / 200000 + 50 = 25, and tempSub = -5000000 / 400000 + 50, where Java
			// truncates -12.5 to -12, giving 38.
			int midPoint = -50 * (currentCost - this.minCost) / (this.maxCost - this.minCost) + 50;
			int tempSub = -50 * (currentCost - this.minCost) / (2 * (this.maxCost - this.minCost)) + 50;

			for (int row = 0; row < blockHeight; row += 2) {
				for (int col = 0; col < blockWidth; col += 2) {
					this.quadTiles[0] = this.tiles[row * blockWidth + col];
					this.quadTiles[1] = this.tiles[row * blockWidth + col + 1];
					this.quadTiles[2] = this.tiles[(row + 1) * blockWidth + col];
					this.quadTiles[3] = this.tiles[(row + 1) * blockWidth + col + 1];
					// A quad with no cells at all is left untouched.
					if (this.quadTiles[0] == null && this.quadTiles[1] == null && this.quadTiles[2] == null
							&& this.quadTiles[3] == null) continue;
                    
					// topHalf and bottomHalf flag a kind-2 placeholder in the quad's top or bottom
					// row.
					boolean topHalf = (this.quadTiles[0] != null && this.quadTiles[0].getKind() == 2)
							|| (this.quadTiles[1] != null && this.quadTiles[1].getKind() == 2);
					boolean bottomHalf = (this.quadTiles[2] != null && this.quadTiles[2].getKind() == 2)
							|| (this.quadTiles[3] != null && this.quadTiles[3].getKind() == 2);
					boolean anyType2 = topHalf || bottomHalf;
                    
                    // Merging goes ahead only when both rows are not blocked. If one row is
                    // blocked, the other row must hold at least one cell.
                    if ((!topHalf || !bottomHalf)
                            && (!topHalf || this.quadTiles[2] != null || this.quadTiles[3] != null)
                            && (!bottomHalf || this.quadTiles[0] != null || this.quadTiles[1] != null)) {
                        int quadRoll = Math.abs(GameLogic.random.nextInt()) % 100;
                        // Part A: Fill quadrant region with a large tetronimo.
                        if (quadRoll > midPoint && (!anyType2 || quadRoll > midPoint + tempSub)) {
                            if (anyType2 || quadRoll > midPoint + tempSub) {
                                continue;
                            }
                            int flipCoin = Math.abs(GameLogic.random.nextInt()) % 2;
                            boolean flipCoinBit = flipCoin == 1;
                            int k = Math.abs(GameLogic.random.nextInt()) % 4;
                            // The multiplier is how many times the smallest positive weight fits
                            // into the occupied weights. For example, two occupied cells of 1900
                            // and 1950 with a minimum of 1890 give 3850 / 1890 = 2. The cap rises
                            // with difficulty: 1, 2, then 4.
                            int j = sumOccupiedCells(weightTable, blockX, blockY, col, row, 2, 2, this.quadTiles, 0);
                            int subCost = minPositiveCell(weightTable, blockX, blockY, col, row, 2, 2);
                            int costMultiplier = j / subCost;
                            switch (GameLogic.difficulty) {
                                case 1:
                                costMultiplier = Math.min(costMultiplier, 1);
                                break;
                                case 2:
                                costMultiplier = Math.min(costMultiplier, 2);
                                break;
                                case 3:
                                case 4:
                                costMultiplier = Math.min(costMultiplier, 4);
                                break;
                            }
                            // The multiplier picks the kind: 1 gives kind 3 with a palette, 2
                            // gives kind 4, 3 gives kind 4 or 5 on a coin flip, and 4 gives kind
                            // 5.
                            switch (costMultiplier) {
                                case 1:
                                fillCell(blockX, blockY, blockWidth, col, row, 2, 2, 3, 3, !this.useRandomVariant && !this.useMixedVariant ? k : this.tileVariant);
                                break;
                                case 2:
                                fillCell(blockX, blockY, blockWidth, col, row, 2, 2, 3, 4, 4);
                                break;
                                case 3:
                                fillCell(blockX, blockY, blockWidth, col, row, 2, 2, 3, flipCoinBit ? 4 : 5, flipCoinBit ? 4 : 5);
                                break;
                                case 4:
                                fillCell(blockX, blockY, blockWidth, col, row, 2, 2, 3, 5, 5);
                                break;
                            }
                            // The cost is corrected by the merged piece's cost minus the weights
                            // of the cells it replaced.
                            accumulatedCost += costMultiplier * subCost - j;
                            ++tilesPlaced;
                            continue;
                        }
                        // Row path: row k (0 is top, 1 is bottom) is merged into a 2-wide piece,
                        // or both rows are merged when halfLen is 2.
                        int halfLen = 1;
                        int k = topHalf ? 1 : 0;
                        int quadRoll2 = Math.abs(GameLogic.random.nextInt()) % 100;
                        // A roll above midPoint, or any placeholder, merges a single row. An odd
                        // roll then picks the bottom row unless the bottom row is blocked.
                        // Otherwise, with no placeholders, both rows are merged separately.
                        if (quadRoll2 > midPoint || anyType2) {
                            if ((quadRoll2 & 1) == 1) {
                                k = !bottomHalf ? 1 : 0;
                            }
                        } else {
                            halfLen = 2;
                        }
                        for (int quadIt = 0; quadIt < halfLen; ++quadIt) {
                            int flipCoin = Math.abs(GameLogic.random.nextInt()) % 2;
                            boolean flipCoinBit = flipCoin == 1;
                            int k2 = Math.abs(GameLogic.random.nextInt()) % 4;
                            // Offset 2 * (quadIt + k) selects quadTiles 0–1 or 2–3, matching the
                            // row being merged.
                            int g = sumOccupiedCells(weightTable, blockX, blockY, col, row + quadIt + k, 2, 1, this.quadTiles, 2 * (quadIt + k));
                            int subCost = minPositiveCell(weightTable, blockX, blockY, col, row + quadIt + k, 2, 1);
                            // A row with no occupied cells gives g = 0 and multiplier 0. No case
                            // matches, so the row stays as it is and the cost changes by 0.
                            int costMultiplier = g / subCost;
                            switch (GameLogic.difficulty) {
                                case 1:
                                costMultiplier = Math.min(costMultiplier, 1);
                                break;
                                case 2:
                                costMultiplier = Math.min(costMultiplier, 2);
                                break;
                                case 3:
                                case 4:
                                costMultiplier = Math.min(costMultiplier, 4);
                                break;
                            }
                            switch (costMultiplier) {
                                case 1:
                                fillCell(blockX, blockY, blockWidth, col, row + quadIt + k, 2, 1, 2, 3,
                                        !this.useRandomVariant && !this.useMixedVariant ? k2 : this.tileVariant);
                                break;
                                case 2:
                                fillCell(blockX, blockY, blockWidth, col, row + quadIt + k, 2, 1, 2, 4, 4);
                                break;
                                case 3:
                                fillCell(blockX, blockY, blockWidth, col, row + quadIt + k, 2, 1, 2,
                                        flipCoinBit ? 4 : 5, flipCoinBit ? 4 : 5);
                                break;
                                case 4:
                                fillCell(blockX, blockY, blockWidth, col, row + quadIt + k, 2, 1, 2, 5, 5);
                                break;
                            }
                            accumulatedCost += costMultiplier * subCost - g;
                        }
                    }
				}
			}
		}

		// This local flag is computed once per block, before any marker is written. So a block
		// writes at most one marker in its normal path.
		boolean hasExtraPair = specialAllowed && this.hasOpenPair && !this.hasExtraPair;
		// Pairing markers go only to blocks that placed no type-3 cell: the first marker to the
		// second-to-last block, the second marker to the last block.
		boolean freeToPairing = tilesPlaced == 0 && !this.hasOpenPair && blockIndex == blockCount - 2;
		boolean freeForExtraPairing = tilesPlaced == 0 && hasExtraPair && blockIndex == blockCount - 1;
		for (int y = 0; y < blockHeight; ++y) {
			for (int x = 0; x < blockWidth; ++x) {
				if (!freeToPairing && !freeForExtraPairing) {
					PackedCell tempTile0 = tiles[blockWidth * y + x];
					int tempType0 = (tempTile0 != null) ? tempTile0.getKind() : 0;
					if (tempTile0 == null || tempType0 == 2) {
						continue;
					}

					int idCode = tempTile0.getType();
					// Mirrors across the 20-column grid: a piece of width w at x lands at 20 - x -
					// w. Type 1 is one cell wide and other types two. For example, x 3 with width
					// 2 maps to 15, covering columns 15 and 16 opposite columns 3 and 4.
					int offsetXb = 20 - tempTile0.getCellX() - ((idCode != 1) ? 2 : 1);

					// With the fixed style, kind-3 palettes are shifted by the variant mod 4 on
					// both the original and its mirror.
					int tempSubtype0 = (tempType0 == 3)
                    ? (tempTile0.getPalette()
							+ ((this.useFixedVariant) ? this.tileVariant : 0)) % 4
                    : tempTile0.getPalette();

					PackedCell tempTile = new PackedCell(tempTile0);
					tempTile.setCellX(offsetXb);
					tempTile.setPalette(tempSubtype0);
					
					// True when the piece is not type 3, or when the first marker exists and
					// either specialAllowed is false or the second marker exists.
					if (this.hasOpenPair && (!hasExtraPair || this.hasExtraPair) || idCode != 3) {
						// The mirror and the original are written together, mirror first, while
						// the cap allows. A piece that would exceed the cap is dropped from both
						// sides.
						if (extraTiles + blockTileCount < GameConfig.valueTable47[GameLogic.difficulty - 1]) {
							GameLogic.tileObjects[startIndex + blockTileCount++] = tempTile;
							GameLogic.tileObjects[startIndex + blockTileCount++] = tempTile0;
						}
					} else {
						// A copy of the original with marker kind and palette and 0 hit points
						// takes the place of one side of the pair. The cap is not checked on this
						// path.
						PackedCell tempTile2 = new PackedCell(tempTile0);
						int idCode2 = !this.hasOpenPair ? 1 : 6;
						int subtype2 = !this.hasOpenPair ? 7 : 8;
						tempTile2.setKind(idCode2);
						tempTile2.setHitPoints(0);
						tempTile2.setPalette(subtype2);

						// Pair position are swapped randomly.
						if (Math.abs(GameLogic.random.nextInt()) % 2 == 0) {
							GameLogic.tileObjects[startIndex + blockTileCount++] = tempTile;
							GameLogic.tileObjects[startIndex + blockTileCount++] = tempTile2;
						} else {
							GameLogic.tileObjects[startIndex + blockTileCount] = tempTile2;
							GameLogic.tileObjects[startIndex + blockTileCount++].setCellX(offsetXb);
							GameLogic.tileObjects[startIndex + blockTileCount++] = tempTile0;
						}

						// Update status to account for generated tiles.
						if (!this.hasOpenPair) {
							hasOpenPair = true;
						} else {
							this.hasExtraPair = true;
						}
					}
					continue;
				}

                // This branch runs on the first cell. It writes the top-left 2×2 cells unmirrored,
                // skipping placeholders, and clears them so the normal path does not write them
                // again.
                for (int l = 0; l < 2; ++l) {
                    for (int k = 0; k < 2; ++k) {
                        PackedCell tempTile0 = tiles[blockWidth * l + k];
                        if (tempTile0 != null && tempTile0.getKind() != 2) {
                        		GameLogic.tileObjects[startIndex + blockTileCount++] = tempTile0;
                        }
                        tiles[blockWidth * l + k] = null;
                    }
                }
                int idCode = freeToPairing ? 1 : 6;
                int subType = freeToPairing ? 7 : 8;
                // The 2×2 marker sits at the mirror of the block's left edge, 20 - blockX - 2, in
                // the block's top row.
                int offsetX = 20 - blockX - 2;

                GameLogic.tileObjects[startIndex + blockTileCount] = new PackedCell();
                GameLogic.tileObjects[startIndex + blockTileCount++].configure(3, idCode, subType, 0, 0, offsetX, 3 + blockY);

                if (freeToPairing) {
                    this.hasOpenPair = true;
                }
                if (freeForExtraPairing) {
                    this.hasExtraPair = true;
                }

                // Clearing both flags sends every remaining cell through the normal mirrored path.
                freeToPairing = false;
                freeForExtraPairing = false;
			}
		}
		// Set even when nothing was written. buildLayout only reads it when blockTileCount is
		// above 0.
		blockConsumed = accumulatedCost;
	}
    
    /**
     * Clears width × height cells at local (gridX, gridY) and stores a single piece in the
     * top-left slot with absolute coordinates (blockX + gridX, blockY + gridY + 3). The piece's
     * footprint type must cover the cleared cells.
     */
    private void fillCell(int blockX, int blockY, int blockWidth, int gridX, int gridY, int width, int height, int shapeCode2, int idCode2, int subType2) {
        // Clear the block before filling it.
        for (int l = gridY; l < gridY + height; ++l) {
            for (int k = gridX; k < gridX + width; ++k) {
                tiles[blockWidth * l + k] = null;
            }
        }
        tiles[blockWidth * gridY + gridX] = new PackedCell();
        tiles[blockWidth * gridY + gridX].configure(shapeCode2, idCode2, subType2, 0, 0, 0 + blockX + gridX, 3 + blockY + gridY);
    }

    // Calculates the sum of all weights in the grid.
    private static int sumGrid(int[][] weightTable) {
        int totalWeight = 0;
        // Always sums the full 8×20 grid, so the table must have at least that many rows and
        // columns.
        for (int y = 0; y < 8; ++y) {
            for (int x = 0; x < 20; ++x) {
                totalWeight += weightTable[y][x];
            }
        }
        return totalWeight;
    }

    // Computes the cost of a piece: its weight factor times the smallest positive weight it covers.
    private int scoreRegion(int[][] weightTable, int type, int index, int blockX, int blockY, int offsetX, int offsetY) {
        // type sets the footprint: 1 is one cell, 2 is two wide and one tall, 3 is 2×2, and any
        // other type counts as one cell. index sets the factor: kind 3 is 1, 4 is 2, 5 is 4, and
        // others 1. For example, type 3, kind 4 over weights 1900, 1910, 1890 and 1920 costs 2 ×
        // 1890 = 3780.
        int blockWidth = 1;
        int blockHeight = 1;
        int weight = 1;

        switch (type) {
            case 1:
                break;
            case 2:
                blockWidth = 2;
                blockHeight = 1;
                break;
            case 3:
                blockWidth = 2;
                blockHeight = 2;
                break;
        }
        switch (index) {
            case 3:
                weight = 1;
                break;
            case 4:
                weight = 2;
                break;
            case 5:
                weight = 4;
                break;
        }
        int gridValue = minPositiveCell(weightTable, blockX, blockY, offsetX, offsetY, blockWidth, blockHeight);
        
        return weight * gridValue;
    }

    private static int sumOccupiedCells(int[][] weightTable, int blockX, int blockY, int offsetX, int offsetY, int blockWidth, int blockHeight, PackedCell[] tiles, int offset) {
        int sum = 0;
        int index = 0;
        // Walks the footprint row by row, reading tiles at index + offset, and adds the weight
        // only under occupied slots.
        for (int y = offsetY; y < offsetY + blockHeight; ++y) {
            for (int x = offsetX; x < offsetX + blockWidth; ++x) {
                if (tiles[index + offset] != null) {
                    sum += weightTable[y + blockY][x + blockX];
                }
                ++index;
            }
        }
        return sum;
    }
    
    private static int minPositiveCell(int[][] weightTable, int regionX, int regionY, int startX, int startY, int regionWidth, int regionHeight) {
    		// Starts at 1 as a marker for no value found yet. For example, weights 1900, 0 and
    		// 1850 give 1850. Without a positive weight it returns 1, so callers can divide by the
    		// result.
    		int currentMin = 1;
        
        for (int y = startY; y < startY + regionHeight; ++y) {
    				for (int x = startX; x < startX + regionWidth; ++x) {
    					int weight = weightTable[y + regionY][x + regionX];
    					if (weight > 0 && (currentMin == 1 || weight < currentMin)) {
    	                currentMin = weight;
    				}
                }
            }
		   return currentMin;
	}

    private int nextVariantA(int rotation) {
        // Flips toggleA before the call, so successive calls alternate between true and false;
        // base 0 serves palette 0.
        return computeOrientation(this.variantA, 0, this.toggleA = !this.toggleA, rotation);
    }

    private int nextVariantB(int rotation) {
        return computeOrientation(this.variantB, 1, this.toggleB = !this.toggleB, rotation);
    }

    private int nextVariantC(int rotation) {
        return computeOrientation(this.variantC, 2, this.toggleC = !this.toggleC, rotation);
    }

    private int computeOrientation(int variant, int base, boolean toggle, int rotation) {
        // Mode 0 adds the rotation to the base, mode 1 adds it only on alternate calls, and mode 2
        // takes a random value. The result is reduced mod 4. For example, base 2 with rotation 3
        // in mode 0 gives 5 % 4 = 1.
        int result = base;
        switch (variant) {
            case 0: {
                result += rotation;
                break;
            }
            case 1: {
                result += toggle ? rotation : 0;
                break;
            }
            case 2: {
                result = Math.abs(GameLogic.random.nextInt());
                break;
            }
        }
        return result % 4;
    }

    public static int getBlockX(int packed) {
        // Reads the top byte of a code built by packBlock or writeLayoutEntry.
        return packed >> 24 & 0xFF;
    }

    public static int getBlockY(int packed) {
        return packed >> 16 & 0xFF;
    }

    public static int getBlockWidth(int packed) {
        return packed >> 8 & 0xFF;
    }

    public static int getBlockHeight(int packed) {
        return packed >> 0 & 0xFF;
    }

    public static int packBlock(int x, int y, int width, int height) {
        // Each field is masked to 8 bits, so values above 255 wrap. For example, packBlock(2, 4,
        // 6, 2) gives 0x02040602.
        return (x & 0xFF) << 24 | (y & 0xFF) << 16 | (width & 0xFF) << 8 | (height & 0xFF) << 0;
    }
}
