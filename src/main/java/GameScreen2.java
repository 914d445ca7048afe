/*
 * Runs the per-frame play logic of an action stage and draws its goal line. tick() turns keys and
 * pointer into dirX and dirY, runs the frame scripts of the player and of each enemy through
 * runScript, then steps timers, enemy AI, enemy shots, breakables, effects, pickups and
 * player-owned attack sprites, in that order. Each sprite talks to the script interpreter through
 * its extraShorts slots: slot 0 requests a sequence, slot 1 a frame, slot 5 counts down a hit
 * freeze, and slots 6 to 9 hold speeds and friction. Enemy AI draws its next behavior from
 * weighted table rows, and resolveHit settles every hit, including damage, knockback, drops, score
 * and stage progress.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen2 implements Tickable, LayerIndices {
   /**
    * Copied from Progress when the object is built. The width sizes the HUD text line and places
    * HUD labels. The height is the drop height for type 54 shots that start in sequence 2.
    */
   public int screenWidth = Progress.screenWidth;
   public int screenHeight = Progress.screenHeight;
   /**
    * Index into stageTable, read once in the constructor from Progress byte slot 9.
    * advanceProgress reads that byte again instead of using this field.
    */
   public int stage;
   /**
    * Counter toward stageTable[stage][1]. Only advanceProgress raises it, and it stops once it
    * equals the goal, so the reward at the goal is granted once.
    */
   public int progress;
   /**
    * Static, so it survives across instances. updateLevelExit sets it after showing its notices
    * and clears it once warningTimer passes 500, so the notices repeat about every 501 ticks while
    * the exit stays unlocked.
    */
   public static boolean warningShown;
   /**
    * Per-area pairs of {rule type, threshold} read by canUnlock. They must be filled before any
    * exit sprite is updated, because canUnlock indexes them by the player's area in slot 55.
    */
   public static short[][] unlockRules;
   /**
    * Rows of percent weights, one per drop source, indexed the same way as goldRanges in
    * spawnPickup. pickWeighted turns a row into a potion frame, or into -1 for no potion.
    */
   public static short[][] dropChances;
   /**
    * Lines of text entry 4 of /playString.pak. The field is static so that the static helpers
    * goalName and grantReward can build messages from it.
    */
   public static String[] strings;
   public short warningTimer;
   public Sprite player;
   /**
    * Lines of text entry 5 of the same pak. drawHud passes them to goalName as goal labels.
    */
   public String[] hudLabels;
   /**
    * Set by resolveHit when a player hit is doubled. Script op 14 then spawns label sprite 12 near
    * the HUD, and updateEffects clears the flag when that label's animation ends.
    */
   public boolean criticalHit;
   /**
    * Input sequence tested by script condition 28 through GfxUtil.matchInputs. tickTimers feeds
    * the recorder every tick with facingInput's result, so a {1, 1} entry means two consecutive
    * inputs toward the way the player faces.
    */
   public byte[][] inputPatterns = {{1, 1}};
   public TileMap world;
   /**
    * dirX and dirY are each -1, 0 or 1. tick recomputes them before any script runs, and script op
    * 20 can overwrite dirX from buffered keys later in the same tick.
    */
   public int dirX = 0;
   public int dirY = 0;
   /**
    * Keys pressed late in an attack sequence (see tickTimers), kept so a later script frame can
    * test them with condition 16. Op 19 clears it, and op 20 swaps it with the live presses.
    */
   public int bufferedKeys = 0;
   /**
    * Percent weights for choosing an attack by pickWeighted for enemy types 42 and 47. They sum to
    * 100, so a choice always exists: for example a roll of 30 passes 20 and stops at 55, giving
    * index 1.
    */
   private static final short[] attackWeights = {20, 35, 45};
   /**
    * Per enemy kind (typeId - 34), two movement speeds. applyStance picks column 0 or 1 with the
    * behavior's first two weights, and the column also selects sequence 2 or 3.
    */
   private static final short[][] speedTable = {{3, 4}, {3, 4}, {4, 5}, {3, 4}, {4, 5}, {4, 5}, {3, 4}, {3, 4}, {4, 5},
         {3, 4}, {2, 4}, {4, 5}, {4, 6}, {4, 5}};
   /**
    * Per enemy kind, the distance in map units that counts as in range. setBehavior turns behavior
    * 2 into 3 when the player is farther than this on either axis. Behaviors 4 and 5 use it as the
    * retreat and side-step distance.
    */
   private static final short[] attackRanges = {56, 48, 72, 80, 40, 88, 72, 72, 72, 64, 64, 64, 88, 96};
   // per enemy kind and behavior: {next-behavior weights, behavior parameters, ...}
   private static final short[][][][] behaviorTable = {{{{0, 100, 0, 0, 0, 0, 0, 0, 0, 0}, {99, 1}},
         {{0, 0, 70, 0, 2, 8, 10, 10, 0, 0}, {10, 20}}, {{0, 80, 5, 1, 4, 5, 6, 4, 0, 0}, {99, 1, 8, 18, 3, 13}},
         {{0, 60, 15, 0, 0, 15, 5, 5, 0, 0}, {98, 2, 5, 10}}, {{0, 55, 5, 5, 0, 15, 15, 5, 0, 0}, {90, 10, 8, 25}},
         {{0, 80, 10, 4, 0, 0, 3, 3, 0, 0}, {70, 30}}, {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {20, 80}},
         {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {85, 15, 3, 9}}, {{0, 50, 20, 0, 10, 10, 8, 2, 0, 0}, {6, 100, 0}},
         {{0, 40, 20, 5, 10, 20, 5, 0, 0, 0}, {20, 37, 0, 37}}},
         {{{0, 95, 5, 0, 0, 0, 0, 0, 0, 0}, {99, 1}}, {{0, 5, 55, 0, 2, 8, 20, 10, 0, 0}, {12, 20}},
         {{0, 80, 5, 1, 4, 5, 6, 4, 0, 0}, {99, 1, 8, 18, 3, 13}},
         {{0, 60, 15, 0, 0, 15, 5, 5, 0, 0}, {98, 2, 5, 10}}, {{0, 55, 5, 5, 0, 15, 15, 5, 0, 0}, {90, 10, 8, 25}},
         {{0, 80, 10, 4, 0, 0, 3, 3, 0, 0}, {70, 30}}, {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {20, 80}},
         {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {50, 50, 3, 9}}, {{0, 50, 20, 0, 10, 10, 8, 2, 0, 0}, {5, 105, 0}},
         {{0, 40, 20, 5, 10, 20, 5, 0, 0, 0}, {20, 37, 0, 37}}},
         {{{0, 85, 10, 5, 0, 0, 0, 0, 0, 0}, {99, 1}}, {{0, 0, 20, 10, 20, 5, 35, 10, 0, 0}, {5, 10}},
         {{0, 60, 2, 8, 4, 5, 16, 5, 0, 0}, {99, 1, 8, 18, 3, 13}},
         {{0, 40, 15, 0, 0, 15, 0, 10, 20, 0}, {98, 2, 5, 10}}, {{0, 5, 5, 35, 0, 15, 35, 5, 0, 0}, {60, 40, 8, 25}},
         {{0, 80, 10, 4, 0, 0, 3, 3, 0, 0}, {70, 30}}, {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {20, 80}},
         {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {85, 15, 3, 9}}, {{0, 10, 20, 0, 50, 10, 8, 2, 0, 0}, {5, 90, 0}},
         {{0, 40, 20, 5, 10, 20, 5, 0, 0, 0}, {54, 76, 29, 79}}},
         {{{0, 80, 10, 0, 10, 0, 0, 0, 0, 0}, {99, 1}}, {{0, 0, 35, 15, 28, 2, 10, 0, 0, 10}, {6, 12}},
         {{0, 60, 8, 2, 16, 4, 10, 0, 0, 0}, {99, 1, 6, 15, 3, 10}},
         {{0, 30, 15, 0, 0, 25, 0, 10, 20, 0}, {92, 8, 4, 7}}, {{0, 20, 20, 0, 0, 0, 60, 0, 0, 0}, {70, 30, 12, 30}},
         {{0, 60, 10, 0, 14, 0, 0, 16, 0, 0}, {80, 20}}, {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {30, 70}},
         {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {85, 15, 3, 9}},
         {{0, 15, 5, 0, 50, 10, 18, 2, 0, 0}, {4, 85, 0}, {1, 80, 1}},
         {{0, 40, 20, 5, 25, 5, 5, 0, 0, 0}, {6, 20, 2, 22}, {48, 80, 0, 80}, {0, 100}}},
         {{{0, 70, 15, 0, 0, 0, 15, 0, 0, 0}, {90, 10}}, {{0, 0, 70, 0, 2, 8, 10, 10, 0, 0}, {5, 10}},
         {{0, 40, 25, 1, 25, 4, 6, 4, 0, 0}, {85, 15, 8, 18, 3, 13}},
         {{0, 60, 15, 0, 0, 15, 5, 5, 0, 0}, {98, 2, 5, 10}}, {{0, 55, 5, 5, 0, 15, 15, 5, 0, 0}, {50, 50, 8, 25}},
         {{0, 20, 10, 0, 3, 0, 64, 3, 0, 0}, {40, 60}}, {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {90, 10}},
         {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {40, 60, 3, 9}}, {{0, 50, 20, 0, 10, 10, 8, 2, 0, 0}, {2, 50, 0}},
         {{0, 40, 20, 5, 10, 20, 5, 0, 0, 0}, {25, 30, 1, 33}}},
         {{{0, 70, 10, 10, 0, 10, 0, 0, 0, 0}, {99, 1}}, {{0, 0, 35, 15, 28, 2, 0, 0, 0, 20}, {6, 12}},
         {{0, 60, 18, 2, 16, 4, 0, 0, 0, 0}, {99, 1, 6, 15, 3, 10}},
         {{0, 30, 15, 0, 15, 25, 0, 0, 0, 15}, {92, 8, 4, 7}}, {{0, 30, 25, 0, 0, 0, 0, 0, 0, 45}, {70, 30, 12, 30}},
         {{0, 15, 10, 0, 0, 0, 0, 0, 0, 75}, {80, 20}}, {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0}},
         {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0}}, {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0}},
         {{0, 45, 20, 5, 10, 20, 0, 0, 0, 0}, {48, 80, 0, 80}}},
         {{{0, 60, 10, 0, 0, 0, 15, 15, 0, 0}, {90, 10}}, {{0, 0, 10, 0, 22, 8, 25, 25, 0, 0}, {10, 17}},
         {{0, 60, 0, 1, 4, 5, 5, 15, 0, 0}, {100, 0, 5, 13, 3, 13}},
         {{0, 60, 15, 0, 0, 15, 5, 5, 0, 0}, {98, 2, 5, 10}}, {{0, 0, 0, 0, 0, 0, 0, 0, 0, 100}, {10, 90, 8, 25}},
         {{0, 30, 5, 5, 5, 0, 25, 10, 0, 20}, {10, 90}}, {{0, 15, 15, 0, 0, 60, 10, 0, 0, 0}, {0, 100}},
         {{0, 0, 5, 0, 70, 5, 20, 0, 0, 0}, {0, 100, 7, 18}}, {{0, 50, 20, 0, 10, 10, 8, 2, 0, 0}, {1, 60, 0}},
         {{0, 40, 20, 5, 10, 20, 5, 0, 0, 0}, {25, 37, 2, 42}}},
         {{{0, 45, 10, 5, 0, 0, 20, 20, 0, 0}, {90, 10}}, {{0, 0, 10, 0, 22, 8, 25, 25, 0, 0}, {10, 17}},
         {{0, 30, 10, 0, 30, 0, 25, 5, 0, 0}, {100, 0, 5, 13, 3, 6}},
         {{0, 60, 15, 0, 0, 15, 5, 5, 0, 0}, {98, 2, 5, 10}}, {{0, 0, 0, 0, 0, 0, 0, 0, 0, 100}, {0, 100, 8, 25}},
         {{0, 30, 5, 5, 5, 0, 45, 10, 0, 0}, {40, 60}}, {{0, 15, 15, 0, 0, 0, 70, 0, 0, 0}, {55, 45}},
         {{0, 5, 5, 0, 0, 0, 20, 70, 0, 0}, {15, 85, 7, 18}},
         {{0, 10, 20, 0, 50, 10, 8, 2, 0, 0}, {1, 0, 0}, {0, 60, 0}},
         {{0, 10, 20, 5, 10, 20, 25, 0, 0, 0}, {35, 45, 10, 49}, {48, 52, 0, 53}, {60, 40}}},
         {{{0, 50, 30, 0, 0, 0, 10, 10, 0, 0}, {0, 100}}, {{0, 0, 10, 0, 30, 0, 25, 25, 0, 0}, {5, 10}},
         {{0, 30, 10, 0, 30, 0, 25, 5, 0, 0}, {100, 0, 10, 18, 10, 20}},
         {{0, 0, 15, 0, 0, 15, 5, 5, 0, 60}, {50, 50, 5, 10}}, {{0, 0, 0, 0, 0, 0, 0, 0, 0, 100}, {0, 100, 8, 25}},
         {{0, 10, 5, 5, 5, 0, 45, 10, 0, 20}, {40, 60}}, {{0, 0, 0, 0, 0, 0, 50, 50, 0, 0}, {55, 45}},
         {{0, 0, 0, 0, 0, 0, 50, 50, 0, 0}, {15, 85, 7, 18}},
         {{0, 10, 20, 0, 50, 10, 8, 2, 0, 0}, {0, 0, 1}, {0, 0, 1}, {0, 0, 1}},
         {{0, 10, 20, 5, 30, 0, 25, 0, 0, 0}, {48, 80, 0, 80}, {48, 80, 0, 80}, {48, 80, 0, 80}, {35, 60, 5}}},
         {{{0, 30, 30, 20, 0, 0, 10, 10, 0, 0}, {0, 100}}, {{0, 0, 10, 0, 22, 8, 25, 25, 0, 0}, {10, 17}},
         {{0, 30, 10, 0, 30, 0, 25, 5, 0, 0}, {100, 0, 5, 13, 3, 13}},
         {{0, 60, 15, 0, 0, 15, 5, 5, 0, 0}, {98, 2, 5, 10}}, {{0, 0, 0, 0, 0, 0, 0, 0, 0, 100}, {0, 100, 8, 25}},
         {{0, 30, 5, 5, 5, 0, 45, 10, 0, 0}, {40, 60}}, {{0, 15, 15, 0, 0, 0, 70, 0, 0, 0}, {55, 45}},
         {{0, 5, 5, 0, 0, 0, 20, 70, 0, 0}, {15, 85, 7, 18}},
         {{0, 10, 20, 0, 50, 10, 8, 2, 0, 0}, {0, 0, 0}, {0, 2, 1}, {5, 8, 0}, {0, 0, 0}},
         {{0, 10, 20, 5, 10, 20, 25, 0, 0, 0}, {40, 50, 3, 58}, {56, 62, 29, 65}, {30, 80, 0, 90}, {30, 48, 0, 50},
         {0, 100, 0, 0}}},
         {{{0, 20, 20, 0, 0, 10, 10, 10, 0, 30}, {0, 100}}, {{0, 0, 10, 0, 0, 0, 10, 20, 0, 60}, {10, 17}},
         {{0, 0, 100, 0, 0, 0, 0, 0, 0, 0}, {100, 0, 5, 13, 3, 13}},
         {{0, 100, 0, 0, 0, 0, 0, 0, 0, 0}, {100, 0, 5, 10}}, {{0, 0, 0, 0, 0, 0, 0, 0, 0, 100}, {0, 100, 8, 25}},
         {{0, 0, 10, 0, 0, 0, 10, 10, 0, 70}, {100, 0}}, {{0, 0, 0, 0, 30, 0, 10, 60, 0, 0}, {0, 100}},
         {{0, 20, 20, 0, 60, 0, 0, 0, 0, 0}, {15, 85, 7, 10}}, {{0, 0, 0, 0, 100, 0, 0, 0, 0, 0}, {0, 0, 0}},
         {{0, 10, 20, 5, 10, 20, 25, 0, 0, 0}, {48, 54, 0, 56}}},
         {{{0, 0, 30, 20, 0, 0, 10, 10, 0, 30}, {0, 100}}, {{0, 0, 10, 0, 22, 8, 25, 25, 0, 0}, {5, 10}},
         {{0, 30, 10, 0, 30, 0, 25, 5, 0, 0}, {100, 0, 10, 18, 10, 20}},
         {{0, 0, 15, 0, 0, 15, 5, 5, 0, 60}, {50, 50, 5, 10}}, {{0, 0, 0, 0, 0, 0, 0, 0, 0, 100}, {0, 100, 8, 25}},
         {{0, 10, 5, 5, 5, 0, 45, 10, 0, 20}, {40, 60}}, {{0, 0, 0, 0, 0, 0, 50, 50, 0, 0}, {55, 45}},
         {{0, 0, 0, 0, 0, 0, 50, 50, 0, 0}, {15, 85, 7, 18}},
         {{0, 10, 20, 0, 50, 10, 8, 2, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 1}},
         {{0, 10, 20, 5, 10, 20, 25, 0, 0, 0}, {50, 60, 6, 62}, {50, 98, 0, 103}, {0, 80, 0, 80}, {40, 30, 30}}},
         {{{0, 0, 30, 20, 0, 0, 10, 10, 0, 30}, {0, 100}}, {{0, 0, 10, 0, 30, 0, 25, 25, 0, 0}, {5, 10}},
         {{0, 30, 10, 0, 30, 0, 25, 5, 0, 0}, {100, 0, 10, 18, 10, 20}},
         {{0, 0, 15, 0, 0, 15, 5, 5, 0, 60}, {50, 50, 5, 10}}, {{0, 0, 0, 0, 0, 0, 0, 0, 0, 100}, {0, 100, 8, 25}},
         {{0, 10, 5, 5, 5, 0, 45, 10, 0, 20}, {40, 60}}, {{0, 0, 0, 0, 0, 0, 50, 50, 0, 0}, {55, 45}},
         {{0, 0, 0, 0, 0, 0, 50, 50, 0, 0}, {15, 85, 7, 18}},
         {{0, 10, 20, 0, 50, 10, 8, 2, 0, 0}, {0, 0, 1}, {0, 0, 1}},
         {{0, 10, 20, 5, 30, 0, 25, 0, 0, 0}, {64, 80, 0, 80}, {64, 80, 0, 80}, {50, 50}}},
         {{{0, 0, 30, 20, 0, 0, 10, 10, 0, 30}, {0, 100}}, {{0, 0, 10, 0, 30, 0, 25, 25, 0, 0}, {5, 10}},
         {{0, 30, 10, 0, 30, 0, 25, 5, 0, 0}, {100, 0, 10, 18, 10, 20}},
         {{0, 0, 15, 0, 0, 15, 5, 5, 0, 60}, {50, 50, 5, 10}}, {{0, 0, 0, 0, 0, 0, 0, 0, 0, 100}, {0, 100, 8, 25}},
         {{0, 10, 5, 5, 5, 0, 45, 10, 0, 20}, {40, 60}}, {{0, 0, 0, 0, 0, 0, 50, 50, 0, 0}, {55, 45}},
         {{0, 0, 0, 0, 0, 0, 50, 50, 0, 0}, {15, 85, 7, 18}},
         {{0, 10, 20, 0, 50, 10, 8, 2, 0, 0}, {0, 0, 0}, {0, 0, 1}, {0, 0, 1}, {0, 0, 1}},
         {{0, 10, 20, 5, 30, 0, 25, 0, 0, 0}, {0, 40, 0, 50}, {64, 80, 0, 80}, {64, 80, 0, 80}, {64, 80, 0, 80},
         {70, 10, 10, 10}}}};
   /**
    * Item weights for drops from enemy types 43 to 47, one row each (row = typeId - 43). Each row
    * has 17 entries for item ids 0 to 16, and every row sums to 100, matching pickWeighted's roll
    * of 1 to 100.
    */
   private static final short[][] itemWeights = {{30, 0, 0, 0, 25, 0, 0, 0, 0, 10, 0, 15, 5, 0, 5, 5, 5},
         {0, 30, 0, 0, 0, 25, 0, 0, 0, 20, 0, 15, 0, 0, 0, 5, 5},
         {0, 0, 40, 0, 0, 0, 15, 0, 0, 10, 5, 10, 0, 5, 5, 5, 5},
         {0, 0, 0, 40, 0, 0, 0, 25, 0, 10, 5, 0, 5, 5, 0, 5, 5},
         {10, 10, 10, 10, 0, 0, 0, 0, 20, 10, 0, 0, 10, 0, 10, 5, 5}};
   // per stage: {goal type, goal count, -, reward type, reward value, bonus item}
   public static final short[][] stageTable = {{-1}, {2, 20, 0, 1, 500, 1}, {11, 50, 0, 1, 600, 2}, {72, 10, 0, 0, 1000, 0},
         {34, 10, 0, 0, 1200, 4}, {11, 100, 0, 3, 1, 5}, {36, 10, 0, 1, 1000, 6}, {37, 10, 0, 0, 1500, 7},
         {40, 3, 0, 1, 2000, 8}, {11, 150, 0, 3, 2, 9}, {2, 50, 0, 0, 3000, 10}, {38, 10, 0, 1, 5000, 12},
         {73, 8, 0, 0, 3500, 13}, {41, 5, 0, 3, 4, 14}, {39, 10, 0, 1, 8000, 3}, {35, 20, 0, 0, 5000, 11},
         {11, 200, 0, 3, 5, 4}, {36, 30, 0, 0, 8000, 7}, {42, 3, 0, 1, 10000, 12}, {2, 100, 0, 1, 28000, 13},
         {40, 15, 0, 1, 30000, 3}, {41, 15, 0, 0, 20000, 8}, {42, 10, 1, 2, 0, 9}, {11, 350, 0, 1, 32000, 10},
         {2, 150, 0, 2, 3, 6}};
   /**
    * Indexed by a potion pickup's sequence 0 to 2 and applied as tenths of maximum health. A
    * sequence 1 potion heals 5/10, so 150 of a 300 maximum, but never more than the health
    * missing.
    */
   private static final byte[] healPercents = {2, 5, 7};
   /**
    * Score per kill, indexed by typeId - 34 for enemy types 34 to 47. resolveHit may double it
    * under an active score bonus and then adds the percentage in the player's slot 40.
    */
   private static final short[] killScores = {10, 13, 14, 17, 18, 21, 30, 35, 40, 100, 110, 150, 180, 200};
   public static final short[][] spawnPattern = {{15, 2, 0, 8}, {10, 6, 4, 18}, {5, 12, 6, 12}, {8, 18, 8, 10}, {0, 20, 10, 16},
         {0, 15, 15, 20}, {0, 20, 30, 30}, {0, 10, 25, 50}, {0, 20, 35, 35}, {10, 20, 30, 0}, {10, 20, 30, 0},
         {10, 20, 30, 0}, {10, 20, 30, 0}, {10, 20, 30, 0}};
   // per enemy kind: {drop chance, minimum gold, maximum gold}
   private static final short[][] goldRanges = {{450, 10, 40}, {500, 30, 50}, {550, 50, 80}, {600, 70, 110}, {650, 80, 100},
         {700, 90, 130}, {1000, 185, 230}, {1000, 190, 220}, {1000, 200, 240}, {1000, 300, 700}, {1000, 400, 600},
         {1000, 500, 650}, {1000, 550, 700}, {1000, 600, 800}, {1000, 50, 80}, {1000, 30, 100}, {1000, 200, 400},
         {1000, 1, 500}};
   /**
    * Frame lists handed to world.renderer.setAnimation. The red one is used by script op 23, the
    * black one when sequence 17 is bought, and the green one on the death of types 43 to 47.
    */
   private static final int[][] redFlash = {{1, -1}, {1, -65536}};
   private static final int[][] blackFlash = {{1, -1}, {1, -16777216}};
   private static final int[][] greenFlash = {{1, -1}, {1, -16711936}};

   // 1 when the input points the way the player faces, 2 when it points behind
   private int facingInput(int keys, int facing) {
      // facing 2 is the side that moves toward larger X: turnToInput and facePlayer turn a sprite
      // in facing 2 only when the input or the player lies at smaller X.
      boolean facingRight = facing == 2;
      int result = 0;
      // Only exact single-key values match. 16 and 16384 are the bits tick() counts as leftward,
      // and 64 and 32768 the rightward ones. A combined value such as 16 | 64 falls to default and
      // yields 0.
      switch (keys) {
         case 16:
         case 16384:
            result = facingRight ? 2 : 1;
            break;
         case 64:
         case 32768:
            result = facingRight ? 1 : 2;
            break;
         default:
            break;
      }
      // A pointer press overrides the keys relative to the player's hit box 0 on screen: a pointer
      // inside the box keeps the key result, and a pointer beside it picks a side. For example,
      // while facing 2, a pointer left of the box gives 2, because it is behind the player.
      if (Progress.isPressed(134217728)) {
         int left = world.renderer.toScreenX(player.screenX + player.currentShape.getX(0));
         int right = world.renderer.toScreenX(player.screenX + player.currentShape.getX(0) + player.currentShape.getWidth(0));
         int side;
         if (facingRight) {
            if (Progress.pointerFrameX >= left) {
               if (Progress.pointerFrameX <= right) {
                  return result;
               }
               side = 1;
            } else {
               side = 2;
            }
         } else if (Progress.pointerFrameX < left) {
            side = 1;
         } else {
            if (Progress.pointerFrameX <= right) {
               return result;
            }
            side = 2;
         }
         result = side;
      }
      return result;
   }

   /**
    * Loads text entries 5 and 4 of /playString.pak; loadText is only called between loadPak and
    * closePak. The player is taken from slot 0 of world layer 3, so the TileMap must already hold
    * it there when this runs.
    */
   public GameScreen2(TileMap world) {
      this.world = world;
      stage = Progress.getByte1(9);
      GfxUtil.loadPak("/playString.pak");
      hudLabels = GfxUtil.splitText(GfxUtil.loadText(5), '\n');
      strings = GfxUtil.splitText(GfxUtil.loadText(4), '\n');
      GfxUtil.closePak();
      player = world.layerSprites[3][0];
      GfxUtil.releaseMemory();
   }

   /**
    * Intentionally empty: all per-frame work happens in tick(), which the screen's owner calls
    * instead.
    */
   public final void update() {
   }

   /**
    * Turns the sprite when a nonzero direction points away from its facing, for example facing 2
    * with direction -1. It returns whether it turned, and zero input never turns.
    */
   private static boolean turnToInput(Sprite sprite, int direction) {
      if (direction != 0 && (sprite.facing == 2 && direction < 0 || sprite.facing == 6 && direction > 0)) {
         sprite.turn(2);
         return true;
      }
      return false;
   }

   /**
    * Maps a script key code to a Progress key mask so that up to four codes can be ORed together.
    * Bytes arrive sign-extended, so every negative code passes the 0x80 test. Codes -124 and -123
    * depend on facing: -124 yields the rightward mask 32832 when facing 2, so it always means
    * "toward the facing", and -123 means away from it. Negative codes from -122 to -1 give 0 and
    * work as padding, but code 0 still yields bit 1.
    */
   private static int keyMask(int code, Sprite sprite) {
      if ((code & 0x80) != 0) {
         switch (code) {
            case -128:
               return 65536;
            case -127:
               return 131072;
            case -126:
               return 65536;
            case -125:
               return 131072;
            case -124:
               if (sprite.facing == 2) {
                  return 32832;
               }
               return 16400;
            case -123:
               if (sprite.facing == 2) {
                  return 16400;
               }
               return 32832;
            default:
               return 0;
         }
      }
      // Code 5 maps to 262176. Op 24 also uses this combined mask, together with the pointer bit,
      // as its press test.
      if (code == 5) {
         return 262176;
      }
      return 1 << code;
   }

   /**
    * Interprets the player's script records from index from up to, but not including, to. Each
    * record's id is an opcode and its byte array holds the arguments. It returns false as soon as
    * an op requests a new sequence or frame, which tells runScript to apply the request and rerun
    * the new frame's entry part. It returns true when it reaches to.
    */
   private boolean runPlayerScript(Sprite sprite, BoxList script, int from, int to) {
      // vars is the sprite's own extraShorts. For the player this is the same array as
      // player.extraShorts, which several ops use directly.
      short[] vars = sprite.extraShorts;
      for (int pos = from; pos < to; pos++) {
         int op = script.ids[pos];
         byte[] args = script.records[pos];
         switch (op) {
            // Op 0 is a conditional jump: args[0] is the absolute target record and args[1] the
            // condition. Condition 0 always jumps. Conditions 1 to 7 compare a value, 8 to 12 test
            // keys, and higher ones are special tests.
            case 0: {
               // Every jump record executed sets vibration to 1, whether or not the jump is taken.
               GameScreen.vibration = 1;
               boolean jump = false;
               byte cond = args[1];
               if (cond == 0) {
                  jump = true;
               } else if (cond < 8) {
                  // args[3] chooses the tested value: 0 uses the slot named by args[4], 1 dirX, 2
                  // dirY and 3 the sprite's health in extraShort. Conditions 1 to 6 jump on
                  // nonzero, zero, <= 0, > 0, >= 0 and < 0 respectively. Condition 7 never jumps.
                  int value = 0;
                  switch (args[3]) {
                     case 0:
                        value = vars[args[4]];
                        break;
                     case 1:
                        value = dirX;
                        break;
                     case 2:
                        value = dirY;
                        break;
                     case 3:
                        value = sprite.extraShort;
                        break;
                     default:
                        break;
                  }
                  switch (cond) {
                     case 1:
                        jump = value != 0;
                        break;
                     case 2:
                        jump = value == 0;
                        break;
                     case 3:
                        jump = value <= 0;
                        break;
                     case 4:
                        jump = value > 0;
                        break;
                     case 5:
                        jump = value >= 0;
                        break;
                     case 6:
                        jump = value < 0;
                        break;
                     default:
                        break;
                  }
               } else if (cond < 13) {
                  // The key conditions jump when the keys are not in the state named, so the
                  // records that follow run only while the input is present. For example,
                  // condition 9 with codes -124 and padding falls through only on a press toward
                  // the facing.
                  int mask = keyMask(args[2], sprite) | keyMask(args[3], sprite) | keyMask(args[4], sprite) | keyMask(args[5], sprite);
                  switch (cond) {
                     case 9:
                        jump = !Progress.isPressed(mask);
                        break;
                     case 10:
                        jump = !Progress.isHeld(mask);
                        break;
                     case 11:
                        jump = !Progress.isActive(mask);
                        // With the pointer held, condition 11 gets touch versions of three codes.
                        // For code 5 the outcome depends only on whether the pointer is inside the
                        // sprite's on-screen bounds. For -124 a pointer beyond the front edge
                        // counts as held. For code 0 a pointer in the top-left area sized by
                        // sprite 8's bounds height and first image width counts as held.
                        if (Progress.isHeld(134217728)) {
                           if (args[2] == 5) {
                              jump = !(Progress.pointerFrameX >= world.renderer.toScreenX(sprite.screenX + sprite.currentShape.getX(0))
                                    && Progress.pointerFrameX <= world.renderer.toScreenX(sprite.screenX + sprite.currentShape.getX(0) + sprite.currentShape.getWidth(0))
                                    && Progress.pointerFrameY >= world.renderer.toScreenY(sprite.screenY + sprite.minOffsetY)
                                    && Progress.pointerFrameY <= world.renderer.toScreenY(sprite.screenY + sprite.minOffsetY + sprite.getBoundsHeight()));
                           } else if (args[2] == -124) {
                              if (sprite.facing == 2 && Progress.pointerFrameX > world.renderer.toScreenX(sprite.screenX + sprite.currentShape.getX(0) + sprite.currentShape.getWidth(0))
                                    || sprite.facing == 6 && Progress.pointerFrameX < world.renderer.toScreenX(sprite.screenX + sprite.currentShape.getX(0))) {
                                 jump = false;
                              }
                           } else if (args[2] == 0 && Progress.pointerFrameY < world.sprites[8].getBoundsHeight()
                                 && Progress.pointerFrameX < world.sprites[8].images.images[0].getWidth()) {
                              jump = false;
                           }
                        }
                        break;
                     case 12:
                        jump = !Progress.isReleased(mask);
                        break;
                     default:
                        break;
                  }
               } else {
                  switch (cond) {
                     case 14:
                        // The test passes only when slot 4 is exactly zero. Slot 4 is loaded by
                        // runScript from byte 1 of the current frame's entry record.
                        if (vars[4] >= 0 && vars[4] <= 0) {
                           if (vars[4] > 0) {
                              vars[4]--;
                           }
                           jump = true;
                        }
                        break;
                     case 16: {
                        int mask = keyMask(args[2], sprite) | keyMask(args[3], sprite) | keyMask(args[4], sprite)
                              | keyMask(args[5], sprite);
                        // Tests the keys saved in bufferedKeys instead of the live state, so an
                        // input made during the previous attack can chain into the next one.
                        jump = (this.bufferedKeys & mask) == 0;
                        break;
                     }
                     case 28:
                        // Jumps unless the recorded facing-relative input sequence matches
                        // inputPatterns[0].
                        jump = !GfxUtil.matchInputs(inputPatterns[0]);
                        break;
                     default:
                        break;
                  }
               }
               if (jump) {
                  // The target is stored minus one because the for loop increments pos before the
                  // next record runs. A target of 5 therefore executes record 5 next.
                  pos = args[0] - 1;
               }
               break;
            }
            case 1: {
               // Op 1 requests a sequence change through slot 0. args[0] picks the source: -1
               // keeps the current sequence, 0 uses the literal in args[1], 1 adds args[1] to the
               // current sequence, and 2 or 3 copy the slot named by args[1]. Unknown selectors
               // leave slot 0 as it was.
               switch (args[0]) {
                  case -1:
                     vars[0] = sprite.sequenceIndex;
                     break;
                  case 0:
                     vars[0] = args[1];
                     break;
                  case 1:
                     vars[0] = (short) (sprite.sequenceIndex + args[1]);
                     break;
                  case 2:
                     vars[0] = vars[args[1]];
                     break;
                  case 3:
                     vars[0] = vars[args[1]];
                     break;
                  default:
                     break;
               }
               // The frame request goes into slot 1 from args[3] and args[4] in the same pattern:
               // the current frame, a literal, or an offset from the current frame.
               switch (args[3]) {
                  case -1:
                     vars[1] = sprite.frameInSequence;
                     break;
                  case 0:
                     vars[1] = args[4];
                     break;
                  case 1:
                     vars[1] = (short) (sprite.frameInSequence + args[4]);
                     break;
                  default:
                     break;
               }
               // power cost of special moves
               int cost = 0;
               switch (vars[0]) {
                  case 8:
                     cost = 10;
                     break;
                  case 9:
                     cost = 33;
                     break;
                  case 10:
                     cost = 20;
                     break;
                  case 11:
                     cost = 40;
                     break;
                  case 13:
                     cost = 40;
                     break;
                  case 17:
                     cost = 200;
                     break;
                  default:
                     break;
               }
               // The purchase only happens when the slot 44 pool is strictly above the cost. With
               // a pool of 45 a request for sequence 11 (cost 40) leaves 5. With exactly 40 it is
               // refused: slots 0 and 1 are cleared to "no request", and the script carries on
               // with the next record.
               boolean allowed = true;
               if (cost > 0) {
                  if (player.extraShorts[44] > cost) {
                     player.extraShorts[44] -= cost;
                  } else {
                     vars[0] = -1;
                     vars[1] = 0;
                     allowed = false;
                  }
               }
               if (allowed) {
                  // Sequence 17, the 200-point purchase, also starts a 10-tick black screen flash.
                  if (vars[0] == 17) {
                     world.renderer.setAnimation(blackFlash, false, (short) 10);
                  }
                  // Clearing the hit freeze before handing control back means the newly requested
                  // sequence starts moving at once instead of waiting out an old freeze.
                  vars[5] = 0;
                  return false;
               }
               break;
            }
            case 4: {
               // Op 4 spawns a copy of template world.sprites[args[0]] at point args[2] of the
               // shape used by entry frameInSequence + 1 of the current sequence array, in the
               // sprite's orientation.
               Sprite spawned = world.sprites[args[0]].copy();
               // Type 13 is only spawned while the player's health is above zero and keeps its own
               // orientation. Every other type is turned to match the spawner.
               if (spawned.typeId == 13) {
                  if (player.extraShort <= 0) {
                     break;
                  }
               } else {
                  spawned.turn(sprite.orientation);
               }
               short shape = sprite.shapeByFrame[sprite.sequences[sprite.sequenceIndex][sprite.frameInSequence + 1]];
               spawned.setPosition3D(sprite.screenX + sprite.shapes[sprite.orientation][shape].getX(args[2]),
                     sprite.screenY + sprite.shapes[sprite.orientation][shape].getY(args[2]),
                     sprite.screenZ + sprite.shapes[sprite.orientation][shape].getZ(args[2]));
               // args[3] 0 makes the spawn inherit the spawner's velocity. 1 sets X and Z speeds
               // from percentages of 1024, so args[4] = 50 gives 512. Unlike the enemy version,
               // the X speed is not signed by facing here.
               switch (args[3]) {
                  case 0:
                     spawned.deltaX = sprite.deltaX;
                     spawned.deltaY = sprite.deltaY;
                     spawned.deltaZ = sprite.deltaZ;
                     break;
                  case 1:
                     spawned.deltaX = args[4] * 1024 / 100;
                     spawned.deltaZ = args[5] * 1024 / 100;
                     break;
                  default:
                     break;
               }
               world.addLayerSprite(spawned.layer, spawned);
               break;
            }
            case 6:
               // Op 6 writes the literal args[1] into the slot named by args[0], which lets
               // scripts set any state the other ops or AI read.
               sprite.extraShorts[args[0]] = args[1];
               break;
            case 8:
               // Op 8 sets facing: -1 ensures facing 6, 0 always turns, 1 ensures facing 2, and 2
               // turns toward dirX. args[4] = 3 also shakes the view.
               switch (args[0]) {
                  case -1:
                     if (sprite.facing != 6) {
                        sprite.turn(2);
                     }
                     break;
                  case 0:
                     sprite.turn(2);
                     break;
                  case 1:
                     if (sprite.facing != 2) {
                        sprite.turn(2);
                     }
                     break;
                  case 2:
                     turnToInput(sprite, dirX);
                     break;
                  default:
                     break;
               }
               if (args[4] == 3) {
                  world.renderer.setShake(2, 4, 5);
               }
               break;
            case 9:
               // Op 9 sets the ground speed in slot 6 as whole units plus hundredths, scaled by
               // 1024: args 1 and 50 give 1536. The short cast wraps anything above 32767.
               if (args[0] != 0) {
                  vars[6] = (short) (args[1] * 1024 + args[2] * 1024 / 100);
                  // In player sequences 2 and 16 the speed grows by slot 42 twelfths. With slot 42
                  // at 6, 1536 becomes 2304.
                  if (player.sequenceIndex != 2 && player.sequenceIndex != 16) {
                     break;
                  }
                  vars[6] += (short) (vars[6] * vars[42] / 12);
               }
               break;
            case 11:
               if (args[0] != 0) {
                  // Op 11 sets the per-run friction in slot 9, and op 12 sets the vertical speed
                  // in slot 8, both with the same whole-plus-hundredths encoding.
                  vars[9] = (short) (args[1] * 1024 + args[2] * 1024 / 100);
               }
               break;
            case 12:
               vars[8] = (short) (args[0] * 1024 + args[1] * 1024 / 100);
               break;
            case 13: {
               // Op 13 moves the sprite. Friction first lowers the ground speed, stopping at 0.
               // Gravity then removes 365 from slot 8 on each run until slot 8 falls to -1706 or
               // below. For example, 1024 falls to 659, then 294, then -71.
               vars[6] -= vars[9];
               if (vars[8] > -1706) {
                  vars[8] -= 365;
               }
               if (vars[6] < 0) {
                  vars[6] = 0;
               }
               // Sequences 0 to 2 steer with the live direction input on both axes. Sequences 19
               // and 21 move against the facing. All others move along it and have no Y drift.
               switch (sprite.sequenceIndex) {
                  case 0:
                  case 1:
                  case 2:
                     sprite.deltaX = vars[6] * dirX;
                     sprite.deltaY = vars[6] * dirY;
                     break;
                  case 19:
                  case 21:
                     sprite.deltaX = vars[6] * (sprite.facing == 2 ? -1 : 1);
                     sprite.deltaY = 0;
                     break;
                  default:
                     sprite.deltaX = vars[6] * (sprite.facing == 2 ? 1 : -1);
                     sprite.deltaY = 0;
                     break;
               }
               sprite.deltaZ = vars[8];
               sprite.updatePosition();
               // Z is clamped at ground level so a falling sprite stops on the floor. Landing
               // logic elsewhere reads slot 8 and screenZ to detect the touchdown.
               if (sprite.screenZ < 0) {
                  sprite.setPosition3D(sprite.screenX, sprite.screenY, 0);
               }
               break;
            }
            case 14: {
               // mirrored is true on the first pass after a hit freeze ends (see runScript), so
               // the same active frame cannot hit twice.
               if (sprite.mirrored) {
                  break;
               }
               boolean hit = false;
               // Hits every enemy in layer 5 that overlaps hit box 1. The loop walks backward so
               // removals caused by a hit do not skip entries. args[1] to args[5] are freeze
               // frames, invincibility frames, dizzy power, damage and hit type.
               for (int k = world.layerSprites[5].length - 1; k >= 0; k--) {
                  if (resolveHit(sprite, (short) 1, true, world.layerSprites[5][k], args[1], args[2], args[3],
                        args[4], args[5])) {
                     hit = true;
                     // Slot 49 is the running combo and slot 50 the best combo. Each new best
                     // advances a stage whose goal type is 11, so reaching a best of 50 from
                     // scratch counts 50 times.
                     player.extraShorts[49]++;
                     short combo = player.extraShorts[49];
                     if (combo > player.extraShorts[50]) {
                        player.extraShorts[50] = combo;
                        if (stageTable[stage][0] == 11) {
                           advanceProgress();
                        }
                     }
                  }
               }
               if (hit) {
                  if (criticalHit) {
                     Sprite label = world.sprites[12].copy();
                     label.setPositionShifted(world.renderer.toMapX(screenWidth - 20), world.renderer.toMapY(GameScreen.hudY + (GameScreen.hudImage.getHeight() >> 1)));
                     world.addLayerSprite(label.layer, label);
                  }
                  // Every landed hit reopens a 30-tick combo window in slot 51. tickTimers clears
                  // the combo when that window runs out.
                  player.extraShorts[51] = 30;
                  // Label sprite 11 is spawned on every hit of a combo past 9, not only on the
                  // tenth.
                  if (player.extraShorts[49] > 9) {
                     Sprite label = world.sprites[11].copy();
                     world.addLayerSprite(label.layer, label);
                  }
               }
               // Objects in layer 2 are only hit while still in sequence 0, so a breaking object
               // is not hit again.
               for (int k = world.layerSprites[2].length - 1; k >= 0; k--) {
                  Sprite object = world.layerSprites[2][k];
                  if (object.sequenceIndex == 0) {
                     hitObject(sprite, (short) 1, object, true, args[1]);
                  }
               }
               break;
            }
            case 15:
               // Ops 15 and 16 store their first argument in slot 19 or slot 20 and their second
               // in slot 21. Op 17 then counts slots 27 and 21 down by one per run, stopping at
               // zero.
               vars[19] = args[0];
               vars[21] = args[1];
               break;
            case 16:
               vars[20] = args[0];
               vars[21] = args[1];
               break;
            case 17:
               if (vars[27] > 0) {
                  vars[27]--;
               }
               if (vars[21] > 0) {
                  vars[21]--;
               }
               break;
            case 19:
               // Op 19 forgets buffered input so that a finished chain cannot carry into the next
               // one.
               this.bufferedKeys = 0;
               break;
            case 20: {
               // Op 20 swaps the buffered keys with the live presses, so the rest of the script,
               // and the key conditions, treat the buffered keys as pressed now. dirX is
               // recomputed from them: buffered 16 gives -1.
               int saved = this.bufferedKeys;
               this.bufferedKeys = Progress.keysPressed;
               Progress.keysPressed = saved;
               dirX = ((Progress.keysPressed & 0x4010) != 0 ? -1 : 0) + ((Progress.keysPressed & 0x8040) != 0 ? 1 : 0);
               break;
            }
            case 21:
               // Op 21 stores +1 in slot 15 when facing 2 and -1 otherwise. Op 22 stores 2.
               vars[15] = (short) (sprite.facing == 2 ? 1 : -1);
               break;
            case 22:
               vars[15] = 2;
               break;
            case 23: {
               // Op 23 resets the orbit angle in slot 47 and the radius in slot 46, then spawns
               // nine copies of sprite 79 numbered 0 to 8 in extraShort. updatePlayerAttacks
               // places them 40 degrees apart, from (k + 1) * 40, so they cover 40 to 360 degrees.
               world.renderer.setAnimation(redFlash, true, (short) 6);
               vars[47] = 0;
               vars[46] = 0;
               for (short k = 0; k < 9; k++) {
                  Sprite orb = world.sprites[79].copy();
                  orb.extraShort = k;
                  orb.setPosition3D(sprite.screenX, sprite.screenY, orb.minOffsetY + orb.getBoundsHeight());
                  world.addLayerSprite(orb.layer, orb);
               }
               break;
            }
            case 24:
               // Op 24 is a press meter in slot 48: each press adds 33 and every run then drains
               // 5. From 0 the meter goes 28, 56, 84, and the fourth quick press reaches 117. At
               // 100 or more it resets, requests sequence 11 from frame 0, removes type 13 effects
               // and ends the script pass.
               if (Progress.isPressed(262176) || Progress.isPressed(134217728)) {
                  player.extraShorts[48] += 33;
                  if (player.extraShorts[48] >= 100) {
                     player.extraShorts[48] = 0;
                     vars[0] = 11;
                     vars[1] = 0;
                     for (int k = world.layerSprites[9].length - 1; k >= 0; k--) {
                        Sprite effect = world.layerSprites[9][k];
                        if (effect.typeId == 13) {
                           world.removeLayerSprite(effect.layer, effect);
                        }
                     }
                     return false;
                  }
               }
               if ((player.extraShorts[48] -= 5) < 0) {
                  player.extraShorts[48] = 0;
               }
               break;
            case 25:
               // Op 25 removes every type 13 effect from layer 9. The backward walk keeps indexes
               // valid while removing.
               for (int k = world.layerSprites[9].length - 1; k >= 0; k--) {
                  Sprite effect = world.layerSprites[9][k];
                  if (effect.typeId == 13) {
                     world.removeLayerSprite(effect.layer, effect);
                  }
               }
               break;
            case 26:
               // Op 26 loads the countdown in slot 27 that op 17 decrements.
               vars[27] = args[0];
               break;
            default:
               break;
         }
      }
      // Reaching the end of the range without any request means the frame's records are finished
      // for this tick.
      return true;
   }

   /**
    * Same record format and jump semantics as runPlayerScript, but without touch input or purchase
    * costs. Its spawn op links spawned shots to their thrower, and it adds ops for special events,
    * grabs and screen changes. It also returns false to runScript when op 1 requests a new
    * sequence.
    */
   private boolean runEnemyScript(Sprite sprite, BoxList script, int from, int to) {
      short[] vars = sprite.extraShorts;
      for (int pos = from; pos < to; pos++) {
         int op = script.ids[pos];
         byte[] args = script.records[pos];
         switch (op) {
            // Key conditions are still evaluated here against the global key state, and condition
            // 16 against the player's bufferedKeys.
            case 0: {
               boolean jump = false;
               byte cond = args[1];
               if (cond == 0) {
                  jump = true;
               } else if (cond < 8) {
                  int value = 0;
                  switch (args[3]) {
                     case 0:
                        value = vars[args[4]];
                        break;
                     case 1:
                        value = dirX;
                        break;
                     case 2:
                        value = dirY;
                        break;
                     case 3:
                        value = sprite.extraShort;
                        break;
                     default:
                        break;
                  }
                  switch (cond) {
                     case 1:
                        jump = value != 0;
                        break;
                     case 2:
                        jump = value == 0;
                        break;
                     case 3:
                        jump = value <= 0;
                        break;
                     case 4:
                        jump = value > 0;
                        break;
                     case 5:
                        jump = value >= 0;
                        break;
                     case 6:
                        jump = value < 0;
                        break;
                     default:
                        break;
                  }
               } else if (cond < 13) {
                  int mask = keyMask(args[2], sprite) | keyMask(args[3], sprite) | keyMask(args[4], sprite) | keyMask(args[5], sprite);
                  switch (cond) {
                     case 9:
                        jump = !Progress.isPressed(mask);
                        break;
                     case 10:
                        jump = !Progress.isHeld(mask);
                        break;
                     case 11:
                        jump = !Progress.isActive(mask);
                        break;
                     case 12:
                        jump = !Progress.isReleased(mask);
                        break;
                     default:
                        break;
                  }
               } else {
                  switch (cond) {
                     case 14:
                        if (vars[4] >= 0 && vars[4] <= 0) {
                           if (vars[4] > 0) {
                              vars[4]--;
                           }
                           jump = true;
                        }
                        break;
                     case 16: {
                        int mask = keyMask(args[2], sprite) | keyMask(args[3], sprite) | keyMask(args[4], sprite)
                              | keyMask(args[5], sprite);
                        jump = (bufferedKeys & mask) == 0;
                        break;
                     }
                     default:
                        break;
                  }
               }
               if (jump) {
                  pos = args[0] - 1;
               }
               break;
            }
            case 1: {
               // Only the sequence is requested here. Any frame request already in slot 1 stays
               // and is applied by runScript.
               switch (args[0]) {
                  case -1:
                     vars[0] = sprite.sequenceIndex;
                     break;
                  case 0:
                     vars[0] = args[1];
                     break;
                  case 1:
                     vars[0] = (short) (sprite.sequenceIndex + args[1]);
                     break;
                  case 2:
                     vars[0] = vars[args[1]];
                     break;
                  case 3:
                     vars[0] = vars[args[1]];
                     break;
                  default:
                     break;
               }
               // Clearing the freeze and returning at once lets the requested sequence start on
               // this same runScript call.
               vars[5] = 0;
               return false;
            }
            case 4: {
               // The spawn is placed like the player's, but it also takes frame args[1], and its
               // behavior byte is set to the thrower's level in slot 21. resolveHit uses that
               // level to scale the shot's damage.
               Sprite spawned = world.sprites[args[0]].copy();
               spawned.turn(sprite.orientation);
               short shape = sprite.shapeByFrame[sprite.sequences[sprite.sequenceIndex][sprite.frameInSequence + 1]];
               spawned.setPosition3D(sprite.screenX + sprite.shapes[sprite.orientation][shape].getX(args[2]),
                     sprite.screenY + sprite.shapes[sprite.orientation][shape].getY(args[2]),
                     sprite.screenZ + sprite.shapes[sprite.orientation][shape].getZ(args[2]));
               spawned.setFrame(args[1]);
               spawned.behavior = (byte) sprite.extraShorts[21];
               // The spawned template id decides the linking. children[0] of a shot always points
               // back at the thrower. For ids 50 and 56 the thrower's children[0] also points at
               // the shot, so either side can release the other.
               switch (args[0]) {
                  // Id 49 gets a ground shadow and a back link. resolveHit uses that link to place
                  // counter-attacks at the thrower.
                  case 49:
                     attachShadow(spawned, (short) 1);
                     spawned.children = new Sprite[1];
                     spawned.children[0] = sprite;
                     break;
                  // Id 50 is held, not thrown: it gets zero speed and follows the thrower's box 1
                  // point in updateEnemyShots until op 31 throws it.
                  case 50:
                     attachShadow(spawned, (short) 1);
                     sprite.children = new Sprite[1];
                     spawned.children = new Sprite[1];
                     spawned.children[0] = sprite;
                     sprite.children[0] = spawned;
                     spawned.deltaX = 0;
                     spawned.deltaY = 0;
                     spawned.deltaZ = 0;
                     break;
                  case 51:
                     spawned.facing = sprite.facing;
                     spawned.children = new Sprite[1];
                     spawned.children[0] = sprite;
                     break;
                  // Id 52 appears at the player's feet instead of the thrower's hand point.
                  case 52:
                     spawned.setPosition3D(player.screenX, player.screenY, 0);
                     spawned.children = new Sprite[1];
                     spawned.children[0] = sprite;
                     break;
                  // Id 54 in sequence 2 starts directly above the player at screenHeight and is
                  // dropped at -2560 further down, so it falls onto the player's position.
                  case 54:
                     attachShadow(spawned, (short) 1);
                     spawned.children = new Sprite[1];
                     spawned.children[0] = sprite;
                     if (spawned.sequenceIndex == 2) {
                        spawned.setPosition3D(player.screenX, player.screenY, screenHeight);
                     }
                     break;
                  case 55:
                     // Id 55 appears at a random point within 64 units of the player, limited to
                     // the visible columns and to the floor band from minY to maxY.
                     spawned.setPositionShifted(GfxUtil.randomInt(Math.max(player.screenX - 64, world.renderer.scrollX), Math.min(player.screenX + 64, world.renderer.scrollX + world.renderer.visibleWidth)),
                           GfxUtil.randomInt(Math.max(player.screenY - 64, GameScreen.minY), Math.min(player.screenY + 64, GameScreen.maxY)));
                     break;
                  case 56:
                     attachShadow(spawned, (short) 1);
                     sprite.children = new Sprite[1];
                     spawned.children = new Sprite[1];
                     spawned.children[0] = sprite;
                     sprite.children[0] = spawned;
                     // Id 56 starts heading straight at the player. Slots 1 and 2 then give it a
                     // speed and a maximum turn per tick for steering in updateEnemyShots.
                     spawned.extraShorts[0] = angleBetween(spawned.screenX, spawned.screenY, player.screenX, player.screenY);
                     // homing shot: speed and turn rate per thrower
                     switch (sprite.typeId) {
                        case 39:
                           spawned.extraShorts[1] = 2;
                           spawned.extraShorts[2] = 7;
                           break;
                        case 42:
                           spawned.extraShorts[1] = 3;
                           spawned.extraShorts[2] = 9;
                           break;
                        case 47:
                           spawned.extraShorts[1] = 5;
                           spawned.extraShorts[2] = 10;
                           break;
                        default:
                           break;
                     }
                     break;
                  default:
                     break;
               }
               switch (args[3]) {
                  case 0:
                     spawned.deltaX = sprite.deltaX;
                     spawned.deltaY = sprite.deltaY;
                     spawned.deltaZ = sprite.deltaZ;
                     break;
                  case 1: {
                     // X speed is signed by the spawn's facing: args[4] = 150 gives 1536 toward
                     // facing 2 and -1536 otherwise. Z speed uses args[5] unsigned.
                     int sign = spawned.facing == 2 ? 1 : -1;
                     spawned.deltaX = args[4] * 1024 / 100 * sign;
                     spawned.deltaZ = args[5] * 1024 / 100;
                     if (spawned.typeId == 54 && spawned.sequenceIndex == 2) {
                        spawned.deltaZ = -2560;
                     }
                     break;
                  }
                  default:
                     break;
               }
               world.addLayerSprite(spawned.layer, spawned);
               break;
            }
            case 5:
               // Op 5 hands the sprite and world to GameScreen.handleSpecial.
               GameScreen.handleSpecial(sprite, world);
               break;
            case 6:
               sprite.extraShorts[args[0]] = args[1];
               break;
            case 8:
               switch (args[0]) {
                  case -1:
                     if (sprite.facing != 6) {
                        sprite.turn(2);
                     }
                     break;
                  case 0:
                     sprite.turn(2);
                     break;
                  case 1:
                     if (sprite.facing != 2) {
                        sprite.turn(2);
                     }
                     break;
                  case 2:
                     turnToInput(sprite, dirX);
                     break;
                  default:
                     break;
               }
               if (args[4] == 3) {
                  world.renderer.setShake(2, 4, 5);
               }
               break;
            case 9:
               if (args[0] != 0) {
                  vars[6] = (short) (args[1] * 1024 + args[2] * 1024 / 100);
               }
               break;
            case 11:
               if (args[0] != 0) {
                  vars[9] = (short) (args[1] * 1024 + args[2] * 1024 / 100);
               }
               break;
            case 12:
               vars[8] = (short) (args[0] * 1024 + args[1] * 1024 / 100);
               break;
            case 13: {
               // Gravity for enemies is 256 per run, or 341 for type 48, and stops once slot 8 is
               // at or below -1706.
               if (vars[8] > -1706) {
                  vars[8] -= sprite.typeId == 48 ? 341 : 256;
               }
               int sign;
               // In sequences 0 to 3 and 11 the AI set a signed speed in slot 6, so its sign is
               // the direction. In other sequences slot 6 is a magnitude, and the sprite is pushed
               // against its facing, as knockback needs.
               switch (sprite.sequenceIndex) {
                  case 0:
                  case 1:
                  case 2:
                  case 3:
                  case 11:
                     sign = vars[6] < 0 ? -1 : 1;
                     break;
                  default:
                     sign = sprite.facing == 2 ? -1 : 1;
                     break;
               }
               // These three type and sequence pairs move forward along the facing instead.
               if (sprite.typeId == 40 && sprite.sequenceIndex == 12 || sprite.typeId == 41 && sprite.sequenceIndex == 13
                     || sprite.typeId == 43 && sprite.sequenceIndex == 13) {
                  sign = sprite.facing == 2 ? 1 : -1;
               }
               int speed = Math.abs(vars[6]);
               // Friction in slot 9 only acts on the ground: being airborne clears it, so a
               // launched enemy keeps its ground speed until it lands.
               if (sprite.screenZ > 0) {
                  sprite.extraShorts[9] = 0;
               }
               if (sprite.extraShorts[9] > 0) {
                  speed -= vars[9];
                  if (sprite.typeId == 40 && sprite.sequenceIndex == 12) {
                     if (speed < -1137) {
                        vars[6] = 568;
                     }
                  } else if (speed < 0) {
                     // Friction never reverses movement, except for type 40 in sequence 12: the
                     // speed stops at 0 and friction switches off.
                     speed = 0;
                     sprite.extraShorts[9] = 0;
                  }
               }
               sprite.deltaX = speed * sign;
               // Y drift comes straight from slot 7, which setVelocityAngle fills or hits clear.
               sprite.deltaY = vars[7];
               sprite.deltaZ = vars[8];
               // The result goes back into slot 6 in the form its sequence expects: signed for the
               // AI sequences and a magnitude for the others. For example, slot 6 at -300 in
               // sequence 2 yields deltaX -300 and keeps -300.
               switch (sprite.sequenceIndex) {
                  case 0:
                  case 1:
                  case 2:
                  case 3:
                  case 11:
                     vars[6] = (short) sprite.deltaX;
                     break;
                  default:
                     vars[6] = (short) speed;
                     break;
               }
               sprite.updatePosition();
               if (sprite.screenZ < 0) {
                  sprite.setPosition3D(sprite.screenX, sprite.screenY, 0);
               }
               break;
            }
            case 14:
               if (sprite.mirrored) {
                  break;
               }
               // Op 14 for enemies can only hit the player. It uses hit box 1 and the same
               // argument order as the player's op 14.
               resolveHit(sprite, (short) 1, true, player, args[1], args[2], args[3], args[4],
                     args[5]);
               break;
            case 27:
               // Op 27 sets the player's slot 56 flag. While it is set, lethal damage refills the
               // player's health instead of ending play.
               player.extraShorts[56] = 1;
               break;
            case 28: {
               byte next;
               // Op 28 queues the behavior to start when the AI next runs, chosen by enemy type.
               // Types 34 to 36 with a positive rowIndex go straight to behavior 9.
               switch (sprite.typeId) {
                  case 34:
                  case 35:
                     next = sprite.rowIndex > 0 ? (byte) 9 : (byte) 2;
                     break;
                  case 36:
                     next = sprite.rowIndex > 0 ? (byte) 9 : (byte) 4;
                     break;
                  case 37:
                  case 39:
                  case 42:
                  case 46:
                  case 47:
                     next = 4;
                     break;
                  case 38:
                     next = 6;
                     break;
                  case 40:
                  case 41:
                  case 43:
                  case 44:
                  case 45:
                     next = 9;
                     break;
                  default:
                     // Inside this switch, continue moves on to the next script record and leaves
                     // pendingBehavior unchanged for types not listed.
                     continue;
               }
               sprite.pendingBehavior = next;
               break;
            }
            case 29:
               // Op 29 queues screen 5 and passes player slot 59 as the result, unless screen 7 is
               // already current.
               if (Progress.screenId != 7) {
                  Progress.queueScreen(5);
                  GameScreen.resultValue = player.extraShorts[59];
               }
               break;
            case 30:
               GameScreen.triggerEvent(sprite);
               break;
            case 31:
               // Op 31 releases whatever the sprite holds in children[0], then clears the link so
               // the release happens once.
               if (sprite.children != null) {
                  try {
                     Sprite target = sprite.children[0];
                     switch (target.typeId) {
                        case 0:
                           // A held player takes an eighth of the maximum in slot 13, gets 8
                           // invincibility frames and is turned if it faces the same way as the
                           // thrower. It is then launched with the speeds in args 2 to 5, in the
                           // usual whole-plus-hundredths encoding.
                           target.extraShort -= player.extraShorts[13] / 8;
                           if (target.extraShort <= 0) {
                              if (player.extraShorts[56] == 1) {
                                 player.extraShort = player.extraShorts[13];
                              } else {
                                 Progress.queueScreen(7);
                              }
                           }
                           target.extraShorts[11] = 8;
                           if (target.orientation == sprite.orientation) {
                              target.turn(2);
                           }
                           target.extraShorts[6] = (short) (args[2] * 1024 + args[3] * 1024 / 100);
                           target.extraShorts[8] = (short) (args[4] * 1024 + args[5] * 1024 / 100);
                           break;
                        case 50: {
                           // A held type 50 shot is thrown to land near the player. steps is twice
                           // the number of whole 16-unit spans in the distance: at a distance of
                           // 96, steps is 12 and a 96-unit X offset becomes (96 / 12) << 6 = 512
                           // per tick.
                           int dx = player.screenX - target.screenX;
                           int dy = player.screenY - target.screenY;
                           int distance = FixedMath.sqrt(dx * dx + dy * dy << 6) >> 6;
                           int steps = distance / 16 << 1;
                           // Forcing at least one step keeps the next divisions from dividing by
                           // zero when the player is very close.
                           if (steps == 0) {
                              steps = 1;
                           }
                           target.deltaX = dx / steps << 6;
                           target.deltaY = dy / steps << 6;
                           // Short throws get a lower arc: steps 4 gives 1137 / 7 = 162, while
                           // more than 10 steps use the full 1137.
                           target.deltaZ = steps > 10 ? 1137 : 1137 / (11 - steps);
                           target.setFrame(1);
                           break;
                        }
                        default:
                           break;
                     }
                     sprite.children = null;
                  } catch (RuntimeException e) {
                     e.printStackTrace();
                  }
               }
               break;
            default:
               break;
         }
      }
      return true;
   }

   /**
    * Runs one tick of a sprite's frame script. A shape whose record 0 has id -1 carries a header,
    * and its records are split into three parts. Records 1 up to header[3] run once when the frame
    * is entered. Records header[3] up to header[4] are the body and run on each tick while slot 3
    * is nonzero. Records from header[4] to the end are the tail and run when the sequence's last
    * frame ends. When a run asks for a new sequence or frame, the request is applied and the loop
    * starts over on the new frame.
    */
   private void runScript(Sprite sprite) {
      try {
         // typeId 0 picks the player interpreter. Every other sprite goes through runEnemyScript.
         boolean isPlayer = sprite.typeId == 0;
         short[] vars = sprite.extraShorts;
         BoxList script;
         byte[] header;
         while (true) {
            // Pending requests are consumed here: a sequence request in slot 0 also takes the
            // frame in slot 1 (0 when none), and a lone frame request only moves within the
            // sequence. Both slots are reset to -1, meaning "no request".
            if (vars[0] >= 0) {
               sprite.setFrameIndex(vars[0], vars[1] >= 0 ? vars[1] : 0);
               vars[0] = -1;
            } else if (vars[1] >= 0) {
               sprite.setFrameInSequence(vars[1]);
            }
            vars[1] = -1;
            script = sprite.currentShape;
            // Only freshly entered frames have a header with id -1. Its bytes set slot 2 to the
            // shape index whose body will repeat, slot 3 to the repeat count and slot 4 to the
            // value tested by condition 14.
            if (script.ids[0] == -1) {
               byte[] first = script.records[0];
               vars[2] = sprite.shapeIndex;
               vars[3] = first[0];
               vars[4] = first[1];
               // The loop starts over when the entry part requests another sequence, or when
               // nextFrame reports true.
               if ((isPlayer ? !runPlayerScript(sprite, script, 1, first[3]) : !runEnemyScript(sprite, script, 1, first[3])) || sprite.nextFrame()) {
                  continue;
               }
            }
            // While a hit freeze is counting, the script neither runs nor advances. When the count
            // reaches 0, mirrored is set so that on the next tick the hit records are skipped
            // once.
            if (vars[5] > 0) {
               vars[5]--;
               if (vars[5] == 0) {
                  sprite.mirrored = true;
               }
               return;
            }
            short index = vars[2];
            // The body is looked up in orientation 0's shape list by the index saved in slot 2,
            // whatever the sprite's current orientation. A missing or out-of-range index ends the
            // loop without a body.
            BoxList[] list = sprite.shapes[0];
            header = index >= 0 && index < list.length ? (script = list[index]).records[0] : null;
            // Slot 3 at 0 skips the body. Positive counts are used up one per tick, and negative
            // counts repeat for as long as the frame lasts.
            if (header == null || vars[3] >= 0 && vars[3] <= 0) {
               break;
            }
            if (vars[3] > 0) {
               vars[3]--;
            }
            // A completed body ends the loop. A body that requested a new sequence loops back to
            // apply it.
            if (isPlayer ? runPlayerScript(sprite, script, header[3], header[4]) : runEnemyScript(sprite, script, header[3], header[4])) {
               break;
            }
         }
         // Without a freeze, the next frame is requested for the following tick. A freeze set
         // during this tick, for example by a landed hit in the body, keeps the sprite on its
         // current frame.
         if (vars[5] <= 0) {
            if (sprite.frameInSequence < sprite.sequences[sprite.sequenceIndex].length - 1) {
               vars[1] = (short) (sprite.frameInSequence + 1);
            } else if (header != null) {
               if (isPlayer) {
                  runPlayerScript(sprite, script, header[4], script.count);
               } else {
                  runEnemyScript(sprite, script, header[4], script.count);
               }
            }
         }
         // Cleared only after a full pass, so the skip that follows a freeze lasts exactly one
         // pass.
         sprite.mirrored = false;
      } catch (Exception e) {
         // Any failure in a script abandons play by switching to screen 10.
         Progress.goToScreen(10);
         e.printStackTrace();
      }
   }

   public final void tick() {
      // Opposite directions held together cancel to 0. 16400, 32832, 4100 and 8448 are the
      // leftward, rightward, upward and downward masks that the script ops also use.
      dirX = (Progress.isActive(16400) ? -1 : 0) + (Progress.isActive(32832) ? 1 : 0);
      dirY = (Progress.isActive(4100) ? -1 : 0) + (Progress.isActive(8448) ? 1 : 0);
      // An active pointer replaces key steering: it is compared with the player's hit box 0 in
      // screen coordinates, so pointing left of the box gives dirX = -1 and pointing inside it
      // stops movement on that axis.
      if (Progress.isActive(134217728)) {
         if (Progress.pointerFrameX < world.renderer.toScreenX(player.screenX + player.currentShape.getX(0))) {
            dirX = -1;
         } else if (Progress.pointerFrameX > world.renderer.toScreenX(player.screenX + player.currentShape.getX(0) + player.currentShape.getWidth(0))) {
            dirX = 1;
         } else {
            dirX = 0;
         }
         if (Progress.pointerFrameY < world.renderer.toScreenY(player.screenY + player.currentShape.getY(0))) {
            dirY = -1;
         } else if (Progress.pointerFrameY > world.renderer.toScreenY(player.screenY + player.currentShape.getY(0) + player.currentShape.getHeight(0))) {
            dirY = 1;
         } else {
            dirY = 0;
         }
      }
      // The player's script runs before tickTimers, so sequence transitions that tickTimers
      // requests take effect on the next tick's script pass.
      runScript(player);
      tickTimers();
      // Enemies are walked from the end so that an enemy removed during its own update does not
      // shift the ones still to come. Each enemy's script runs before its AI, so the AI sees this
      // tick's frame.
      for (int k = world.layerSprites[5].length - 1; k >= 0; k--) {
         Sprite enemy = world.layerSprites[5][k];
         runScript(enemy);
         updateEnemy(enemy);
      }
      // The remaining layers are updated after all actors have moved, so shots, drops and effects
      // react to this tick's positions.
      updateEnemyShots();
      updateEnemies();
      updateBreakables();
      updateEffects();
      updatePickups();
      updateNpcs();
      updatePlayerAttacks();
   }

   /**
    * Only the stage-goal line is drawn here. It uses the current progress and the goal count from
    * stageTable.
    */
   public final void render(Graphics graphics) {
      drawHud(graphics);
   }

   private void drawHud(Graphics graphics) {
      // Stage 0 has the single entry -1 and shows no goal. Other stages print the goal name, then
      // "progress / count", for example "... 7 / 20".
      if (stageTable[stage][0] != -1) {
         GfxUtil.drawText(graphics,
               goalName(stageTable[stage][0], strings, hudLabels) + " " + progress + " / " + stageTable[stage][1],
               -1, -16777216, 0, GameScreen.hudTop + GameScreen.hudOffset, screenWidth, 1, 0, 24);
      }
   }

   // What a stage goal counts, worded from playString.pak's strings (entry 4) and HUD labels (entry 5).
   public static String goalName(int goal, String[] strings, String[] hudLabels) {
      // Goal codes 2, 11, 72 and 73 have their own wording. Any other code is an enemy typeId, and
      // its label is hudLabels[goal - 30]: goal 34 uses label 4 and goal 42 uses label 12.
      String prefix;
      String label;
      switch (goal) {
         case 2:
            prefix = strings[14];
            label = hudLabels[3];
            break;
         case 11:
            prefix = hudLabels[2];
            label = "";
            break;
         case 72:
            prefix = strings[16];
            label = hudLabels[13];
            break;
         case 73:
            prefix = strings[16];
            label = hudLabels[14];
            break;
         default:
            prefix = strings[14];
            label = hudLabels[goal - 34 + 4];
            break;
      }
      return prefix + label;
   }

   /**
    * Per-tick bookkeeping for the player: counters, regeneration, input recording, auto-strikes
    * and sequence transitions that do not depend on script records.
    */
   private void tickTimers() {
      // Slot 11 is the invincibility countdown that resolveHit checks before allowing a hit.
      if (player.extraShorts[11] > 0) {
         player.extraShorts[11]--;
      }
      // The combo window is decremented before it is tested, so a window of 30 set by a hit lasts
      // 30 ticks and then clears the combo in slot 49.
      if (--player.extraShorts[51] <= 0) {
         player.extraShorts[49] = 0;
      }
      // Slot 57 is the player's stagger meter. resolveHit adds 40 per enemy hit, and it drains by
      // 1 per tick here.
      if (player.extraShorts[57] > 0) {
         player.extraShorts[57]--;
      }
      if (GameScreen.frameCount % 15 == 0) {
         // Every 15th frame, health grows by slot 38 per-mille of the maximum (500 with 20 gives
         // 10) and the slot 44 pool grows by slot 39. Health is capped at the maximum and the pool
         // at 600.
         player.extraShort += player.extraShorts[13] * player.extraShorts[38] / 1000;
         if (player.extraShort > player.extraShorts[13]) {
            player.extraShort = player.extraShorts[13];
         }
         player.extraShorts[44] += player.extraShorts[39];
         if (player.extraShorts[44] > 600) {
            player.extraShorts[44] = 600;
         }
      }
      // Records this tick's facing-relative input as the number of the fourth matching pattern so
      // that condition 28 can match it against inputPatterns.
      GfxUtil.recordInput(facingInput(Progress.keysPressed, player.facing), 4);
      autoAttack(player);
      short[] vars = player.extraShorts;
      // Transitions here are driven by timers and physics rather than script records. Each only
      // writes slot 0 or slot 1, and the script applies the request on the next tick.
      switch (player.sequenceIndex) {
         case 3:
         case 4:
         case 5:
         case 6:
         case 10:
            // After frame 1 of an attack sequence, any press is kept so that the attack's later
            // frames can chain on it.
            if (player.frameInSequence > 1 && Progress.keysPressed != 0) {
               bufferedKeys = Progress.keysPressed;
            }
            break;
         case 12:
            // Sequence 12 ends on landing and requests sequence 1.
            if (player.screenZ <= 0) {
               vars[0] = 1;
            }
            break;
         case 13:
            // Sequence 13 switches to 12 at frame 9 once the vertical speed has turned downward.
            if (player.frameInSequence == 9 && vars[8] < 0) {
               vars[0] = 12;
            }
            break;
         case 15:
            // Sequence 15 ends when the ground speed has run out: friction is cleared and sequence
            // 5 is requested.
            if (vars[6] == 0) {
               vars[9] = 0;
               vars[0] = 5;
            }
            break;
         case 17:
            if (player.frameInSequence == player.sequences[player.sequenceIndex].length - 1 && vars[8] < 0) {
               vars[0] = 12;
            }
            break;
         case 18:
            // Sequences 18 and 20 animate while the hit freeze lasts, then hand over to 19 or 21.
            player.nextFrameLooping();
            if (vars[5] <= 0) {
               vars[0] = 19;
            }
            break;
         case 19:
            // Slot 14 counts down while in sequence 19: frame 2 is held until it drops below 6,
            // then frame 1, and at 0 the player returns to sequence 1 from frame 0.
            if (vars[14] > 0) {
               if (--vars[14] < 6) {
                  vars[1] = 1;
               } else {
                  vars[1] = 2;
               }
            } else {
               vars[0] = 1;
               vars[1] = 0;
            }
            break;
         case 20:
            player.nextFrameLooping();
            if (vars[5] <= 0) {
               vars[0] = 21;
            }
            break;
         case 21:
            // Landing in sequence 21 bounces while the fall is fast: at -800 the ground speed
            // halves and the vertical speed becomes +400. A slower landing moves on to sequence
            // 22.
            if (vars[8] < 0 && player.screenZ <= 0) {
               if (vars[8] < -320) {
                  vars[6] >>= 1;
                  vars[8] = (short) -(vars[8] >> 1);
               } else {
                  vars[1] = 0;
                  vars[0] = 22;
               }
            }
            break;
         default:
            break;
      }
   }

   /**
    * Drops sprite 77 on a random enemy at intervals of slot 35 frames. Sequences 17 to 25 suppress
    * it.
    */
   private void autoAttack(Sprite sprite) {
      switch (sprite.sequenceIndex) {
         case 17:
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
         case 23:
         case 24:
         case 25:
            return;
         default:
            // The strike runs when slot 36 is positive or slot 35 is below 150, and only on frames
            // that are multiples of slot 35, so slot 35 must not be zero. It also needs at least
            // one enemy in layer 5.
            if ((sprite.extraShorts[36] > 0 || sprite.extraShorts[35] < 150) && GameScreen.frameCount % sprite.extraShorts[35] == 0 && world.layerSprites[5].length > 0) {
               Sprite strike = world.sprites[77].copy();
               short[] candidates = new short[0];
               for (short k = 0; k < world.layerSprites[5].length; k++) {
                  Sprite enemy = world.layerSprites[5][k];
                  // A target must be at least its own width inside the view, not invincible, alive
                  // and not in sequence 8 or 9.
                  if (!isOffscreen(enemy, -enemy.getBoundsWidth()) && enemy.extraShorts[11] <= 0 && enemy.extraShort > 0 && enemy.sequenceIndex != 8 && enemy.sequenceIndex != 9) {
                     // The candidate list grows by one entry per eligible enemy and stores indexes
                     // into layer 5.
                     candidates = GfxUtil.resizeArray(candidates, candidates.length, 1);
                     candidates[candidates.length - 1] = k;
                  }
               }
               if (candidates.length > 0) {
                  Sprite target = world.layerSprites[5][candidates[GfxUtil.randomInt(0, candidates.length - 1)]];
                  // The strike appears at the target's position, raised by the height of its box
                  // 0.
                  strike.setPosition3D(target.screenX, target.screenY, target.screenZ + target.currentShape.getHeight(0));
                  // About half the strikes are flipped with setDirection(2).
                  if (GfxUtil.randomInt(0, 1) == 0) {
                     strike.setDirection(2);
                  }
                  world.addLayerSprite(strike.layer, strike);
               }
            }
            return;
      }
   }

   /**
    * Per-tick AI and state handling for one enemy in layer 5, after its script has run. kind =
    * typeId - 34 indexes the per-kind tables, so the generic logic assumes typeIds 34 to 47. Type
    * 48 skips the generic states and has its own case below.
    */
   private void updateEnemy(Sprite enemy) {
      // Slot 11 is the invincibility countdown, the same slot resolveHit sets and checks.
      if (enemy.extraShorts[11] > 0) {
         enemy.extraShorts[11]--;
      }
      // Heavy enemies (types 43 to 47, or any with a positive rowIndex) lose 20 of their slot 20
      // armor and 1 of their slot 19 stagger count per tick.
      if (enemy.typeId >= 43 && enemy.typeId <= 47 || enemy.rowIndex > 0) {
         if (enemy.extraShorts[20] > 0) {
            enemy.extraShorts[20] -= 20;
            if (enemy.extraShorts[20] < 0) {
               enemy.extraShorts[20] = 0;
            }
         }
         if (enemy.extraShorts[19] > 0) {
            enemy.extraShorts[19]--;
         }
      }
      short kind = (short) (enemy.typeId - 34);
      if (enemy.typeId != 48) {
         switch (enemy.sequenceIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
               // Sequences 0 to 3 are the free states in which the behavior machine steers.
               updateBehavior(enemy, kind);
               break;
            case 4:
               // Sequence 4 plays until the hit freeze in slot 5 runs out, then requests sequence
               // 5.
               enemy.nextFrameLooping();
               if (enemy.extraShorts[5] <= 0) {
                  enemy.extraShorts[0] = 5;
               }
               break;
            case 5:
               // Sequence 5 waits out slot 14, which resolveHit sets from dizzy power. The enemy
               // then goes idle with attack 1 preselected in slot 16, which setBehavior(8) keeps.
               if (enemy.extraShorts[14] > 0) {
                  enemy.extraShorts[14]--;
                  break;
               }
               enemy.extraShorts[0] = randomIdleSequence();
               enemy.extraShorts[9] = 0;
               enemy.extraShorts[16] = 1;
               setBehavior(enemy, (byte) 8, kind);
               break;
            case 6:
               // Sequence 6 is the airborne counterpart of 4: it holds during the freeze and then
               // requests 7.
               enemy.nextFrameLooping();
               if (enemy.extraShorts[5] <= 0) {
                  enemy.extraShorts[0] = 7;
               }
               break;
            case 7:
               // Landing in sequence 7 bounces fast falls at half speed. On a soft landing a dead
               // enemy requests 9, and a living one gets up through sequence 8 with behavior 1.
               if (enemy.extraShorts[8] < 0 && enemy.screenZ <= 0) {
                  if (enemy.extraShorts[8] < -320) {
                     enemy.extraShorts[6] >>= 1;
                     enemy.extraShorts[8] = (short) -(enemy.extraShorts[8] >> 1);
                  } else {
                     enemy.extraShorts[1] = 0;
                     if (enemy.extraShort <= 0) {
                        enemy.extraShorts[0] = 9;
                     } else {
                        setBehavior(enemy, (byte) 1, kind);
                        enemy.extraShorts[0] = 8;
                     }
                  }
                  break;
               }
               // knocked off screen: put back at the nearer edge
               if (isOffscreen(enemy, -enemy.currentShape.getWidth(0)) && enemy.extraShorts[23] == 1) {
                  // Used when slot 23 was set by a launching player hit that began on screen. The
                  // enemy reappears just inside the nearer edge, moving back with half its speed
                  // in the opposite direction and turned around, and can be hit again at once.
                  int x;
                  if (enemy.screenX > world.renderer.getCenterX()) {
                     x = world.renderer.scrollX + world.renderer.visibleWidth - enemy.currentShape.getWidth(0);
                  } else {
                     x = world.renderer.scrollX + enemy.currentShape.getWidth(0);
                  }
                  enemy.setPosition3D(x, enemy.screenY, enemy.screenZ);
                  enemy.extraShorts[23] = 0;
                  enemy.extraShorts[11] = 0;
                  enemy.extraShorts[6] = (short) -(enemy.extraShorts[6] >> 1);
                  enemy.extraShorts[7] = 0;
                  enemy.turn(2);
               }
               break;
            case 10:
               // Sequence 10 moves the enemy until it lands and then returns it to sequence 0.
               enemy.updatePosition();
               if (enemy.screenZ < 0) {
                  enemy.setPosition3D(enemy.screenX, enemy.screenY, 0);
                  enemy.extraShorts[0] = 0;
               }
               break;
            default:
               break;
         }
      }
      switch (enemy.typeId) {
         case 35:
            // Type 35 leaves sequence 12 when that animation ends, returning to sequence 1 and
            // behavior 1. Type 44 does the same below, and also drops its friction.
            if (enemy.sequenceIndex == 12 && enemy.nextFrame()) {
               enemy.extraShorts[0] = 1;
               setBehavior(enemy, (byte) 1, kind);
            }
            break;
         case 39:
            // Types 39, 42 and 47 stay in their throwing sequence until op 31 or a hit clears
            // their children link, then return to sequence 0.
            if (enemy.sequenceIndex == 12 && enemy.children == null) {
               enemy.extraShorts[0] = 0;
               setBehavior(enemy, (byte) 1, kind);
            }
            break;
         case 41:
            switch (enemy.sequenceIndex) {
               case 12:
                  // A type 41 grab connects when the second box of its shape touches the player's
                  // box 0, unless the player is in one of the listed sequences. On a grab both
                  // sprites are linked, the enemy requests sequence 14 and the player requests 24.
                  if (enemy.currentShape.count > 1 && BoxList.rectsIntersect(player.screenX + player.currentShape.getX(0), player.screenY + player.currentShape.getY(0), player.currentShape.getWidth(0), player.currentShape.getHeight(0), enemy.screenX + enemy.currentShape.getX(1),
                        enemy.screenY + enemy.currentShape.getY(1), enemy.currentShape.getWidth(1), enemy.currentShape.getHeight(1))) {
                     switch (player.sequenceIndex) {
                        case 9:
                        case 11:
                        case 13:
                        case 17:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                           break;
                        default:
                           enemy.children = new Sprite[1];
                           enemy.children[0] = player;
                           enemy.extraShorts[0] = 14;
                           enemy.extraShorts[1] = 0;
                           player.extraShorts[0] = 24;
                           player.extraShorts[1] = 0;
                           break;
                     }
                  }
                  break;
               case 14:
                  // While holding, the grabbed player is pinned to point 2 of the enemy's current
                  // shape every tick.
                  if (enemy.currentShape.count > 1) {
                     enemy.children[0].setPosition3D(enemy.screenX + enemy.currentShape.getX(2), enemy.screenY + enemy.currentShape.getY(2), enemy.screenZ + enemy.currentShape.getZ(2));
                  }
                  break;
               default:
                  break;
            }
            break;
         case 42:
            if (enemy.sequenceIndex == 14 && enemy.children == null) {
               enemy.extraShorts[0] = 0;
               setBehavior(enemy, (byte) 1, kind);
            }
            break;
         case 43:
            switch (enemy.sequenceIndex) {
               case 12:
                  // Type 43 grabs exactly like type 41 but holds in sequence 15.
                  if (enemy.currentShape.count > 1 && BoxList.rectsIntersect(player.screenX + player.currentShape.getX(0), player.screenY + player.currentShape.getY(0), player.currentShape.getWidth(0), player.currentShape.getHeight(0), enemy.screenX + enemy.currentShape.getX(1),
                        enemy.screenY + enemy.currentShape.getY(1), enemy.currentShape.getWidth(1), enemy.currentShape.getHeight(1))) {
                     switch (player.sequenceIndex) {
                        case 9:
                        case 11:
                        case 13:
                        case 17:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                           break;
                        default:
                           enemy.children = new Sprite[1];
                           enemy.children[0] = player;
                           enemy.extraShorts[0] = 15;
                           enemy.extraShorts[1] = 0;
                           player.extraShorts[0] = 24;
                           player.extraShorts[1] = 0;
                           break;
                     }
                  }
                  break;
               case 15:
                  if (enemy.currentShape.count > 1) {
                     enemy.children[0].setPosition3D(enemy.screenX + enemy.currentShape.getX(2), enemy.screenY + enemy.currentShape.getY(2), enemy.screenZ + enemy.currentShape.getZ(2));
                  }
                  break;
               default:
                  break;
            }
            break;
         case 44:
            if (enemy.sequenceIndex == 12 && enemy.nextFrame()) {
               enemy.extraShorts[9] = 0;
               enemy.extraShorts[0] = 1;
               setBehavior(enemy, (byte) 1, kind);
            }
            break;
         case 47:
            if (enemy.sequenceIndex == 15 && enemy.children == null) {
               enemy.extraShorts[0] = 0;
               setBehavior(enemy, (byte) 1, kind);
            }
            break;
         case 48: {
            // Every 110 frames the boss type 48 repeats a notice built from strings 20, 4 and 5.
            if (GameScreen.frameCount % 110 == 0) {
               GameScreen.showNotice(strings[20] + strings[4] + strings[5]);
            }
            // The boss has its own gravity of 365 per tick while airborne, independent of script
            // op 13.
            if (enemy.screenZ > 0) {
               enemy.deltaZ -= 365;
               enemy.updatePosition();
               if (enemy.screenZ < 0) {
                  enemy.setPosition3D(enemy.screenX, enemy.screenY, 0);
               }
            }
            // The boss has no behavior machine: after any hit state it simply returns to sequence
            // 0, or to sequence 8 once dead.
            switch (enemy.sequenceIndex) {
               case 4:
                  enemy.nextFrameLooping();
                  if (enemy.extraShorts[5] <= 0) {
                     enemy.extraShorts[0] = 5;
                  }
                  break;
               case 5:
                  enemy.extraShorts[0] = 0;
                  enemy.extraShorts[9] = 0;
                  break;
               case 6:
                  enemy.nextFrameLooping();
                  if (enemy.extraShorts[5] <= 0) {
                     enemy.extraShorts[0] = 7;
                  }
                  break;
               case 7:
                  if (enemy.extraShorts[8] < 0 && enemy.screenZ <= 0) {
                     if (enemy.extraShorts[8] < -320) {
                        enemy.extraShorts[6] >>= 1;
                        enemy.extraShorts[8] = (short) -(enemy.extraShorts[8] >> 1);
                     } else {
                        enemy.extraShorts[1] = 0;
                        if (enemy.extraShort <= 0) {
                           enemy.extraShorts[0] = 8;
                        } else {
                           enemy.extraShorts[0] = 0;
                        }
                     }
                  }
                  break;
               default:
                  break;
            }
            break;
         }
         default:
            break;
      }
      // Every enemy is kept inside the walkable band from minY to maxY after all movement for the
      // tick.
      clampToFloor(enemy);
   }

   /**
    * Snaps Y back into [minY, maxY] and leaves X and Z untouched.
    */
   private static void clampToFloor(Sprite sprite) {
      if (sprite.screenY < GameScreen.minY) {
         sprite.setPositionShifted(sprite.screenX, GameScreen.minY);
      } else if (sprite.screenY > GameScreen.maxY) {
         sprite.setPositionShifted(sprite.screenX, GameScreen.maxY);
      }
   }

   private void facePlayer(Sprite sprite) {
      // A sprite facing 2 at the same X as the player also turns.
      if (sprite.facing == 2 && sprite.screenX >= player.screenX || sprite.facing == 6 && sprite.screenX < player.screenX) {
         sprite.turn(2);
      }
   }

   /**
    * Cumulative weighted pick: it rolls 1 to 100 and returns the first index whose running total
    * reaches the roll. For the row {0, 0, 70, 0, 2, 8} a roll of 75 passes 70 and 72 and stops at
    * 80, returning 5. When the weights total less than the roll, including an all-zero row, it
    * returns -1.
    */
   public static short pickWeighted(short[] weights) {
      short roll = (short) GfxUtil.randomInt(1, 100);
      short total = 0;
      for (short k = 0; k < weights.length; k++) {
         if ((total += weights[k]) >= roll) {
            return k;
         }
      }
      return -1;
   }

   /**
    * Returns sequence 0 or 1.
    */
   private static short randomIdleSequence() {
      return (short) GfxUtil.randomInt(0, 1);
   }

   /**
    * Uses the first two weights of a behavior's parameter row. {99, 1} almost always gives the
    * slower speed in column 0 with sequence 2. The frame request is reset so the chosen sequence
    * starts at frame 0.
    */
   private static void applyStance(Sprite sprite, short kind, short[] weights) {
      short choice = pickWeighted(new short[]{weights[0], weights[1]});
      sprite.extraShorts[15] = speedTable[kind][choice];
      sprite.extraShorts[0] = choice == 0 ? (short) 2 : (short) 3;
      sprite.extraShorts[1] = 0;
   }

   /**
    * Enters a behavior by setting its speed, target, timer and sequence request. The behaviors
    * read behaviorTable[kind][behavior]: row 0 holds the weights for the next behavior and row 1
    * the parameters. Behavior 9 reads the attack rows 1 onward of table entry 9.
    */
   private void setBehavior(Sprite sprite, byte behavior, short kind) {
      // Slot 16 holds the chosen attack. It survives only into wind-up 8 and attack 9, so a choice
      // made while approaching is the attack that is actually used.
      if (behavior != 8 && behavior != 9) {
         sprite.extraShorts[16] = -1;
      }
      // Attacks are called off while the player is in sequence 22 or the slot 56 flag is set. The
      // enemy idles instead.
      if (behavior == 9 && (player.sequenceIndex == 22 || player.extraShorts[56] == 1)) {
         behavior = 1;
      }
      // A wander order turns into an approach when the player is out of range on either axis.
      if (behavior == 2 && (Math.abs(player.screenX - sprite.screenX) > attackRanges[kind] || Math.abs(player.screenY - sprite.screenY) > attackRanges[kind])) {
         behavior = 3;
      }
      sprite.behavior = behavior;
      switch (behavior) {
         // Behavior 0 walks toward the centre of the view at speed 6: from the right half the
         // heading is 180 degrees, from the left half 0.
         case 0: {
            sprite.extraShorts[15] = 6;
            sprite.extraShorts[0] = 3;
            sprite.extraShorts[1] = 0;
            int angle = sprite.screenX > world.renderer.getCenterX() ? 180 : 0;
            setVelocityAngle(sprite, sprite.extraShorts[15], (short) angle);
            return;
         }
         // Behavior 1 idles. Its duration comes from row 1 of the table: {10, 20} gives 10 to 20
         // ticks.
         case 1: {
            short[] range = behaviorTable[kind][1][1];
            sprite.extraShorts[0] = randomIdleSequence();
            sprite.extraShorts[1] = 0;
            sprite.extraShorts[6] = 0;
            sprite.extraShorts[7] = 0;
            sprite.timer = GfxUtil.randomInt(range[0], range[1]);
            return;
         }
         // Behavior 2 wanders: it starts on a random heading with a random turn direction and turn
         // step. With {99, 1, 8, 18, 3, 13} it turns 3 to 13 degrees per tick for 8 to 18 ticks.
         case 2: {
            short[] params = behaviorTable[kind][2][1];
            applyStance(sprite, kind, params);
            sprite.extraShorts[16] = (short) GfxUtil.randomInt(0, 360);
            sprite.extraShorts[17] = (short) GfxUtil.randomInt(0, 1);
            sprite.extraShorts[18] = (short) GfxUtil.randomInt(params[4], params[5]);
            sprite.timer = GfxUtil.randomInt(params[2], params[3]);
            return;
         }
         // Behaviors 3 and 7 approach to a standoff distance taken from the chosen attack's first
         // two values. Type 45 always prepares attack 3, and behavior 7 may pick any attack by the
         // weights in the last attack row.
         case 3:
         case 7: {
            int count = behaviorTable[kind][9].length;
            if (sprite.typeId == 45) {
               sprite.extraShorts[16] = 3;
            } else {
               sprite.extraShorts[16] = 1;
            }
            if (behavior == 7 && count > 2) {
               sprite.extraShorts[16] = (short) (pickWeighted(behaviorTable[kind][9][count - 1]) + 1);
            }
            short[] attack = behaviorTable[kind][9][sprite.extraShorts[16]];
            sprite.extraShorts[18] = (short) GfxUtil.randomInt(attack[0], attack[1]);
            // Behavior 3 takes its timer from parameters 2 and 3, for example 5 to 10 ticks with
            // {98, 2, 5, 10}. Behavior 7 takes it from parameters 0 and 1.
            short[] params = behaviorTable[kind][sprite.behavior][1];
            if (sprite.behavior == 3) {
               sprite.timer = GfxUtil.randomInt(params[2], params[3]);
            } else {
               sprite.timer = GfxUtil.randomInt(params[0], params[1]);
            }
            applyStance(sprite, kind, params);
            return;
         }
         // Behavior 4 retreats for a random time from parameters 2 and 3. The direction is set
         // each tick in updateBehavior.
         case 4: {
            short[] params = behaviorTable[kind][4][1];
            applyStance(sprite, kind, params);
            sprite.timer = GfxUtil.randomInt(params[2], params[3]);
            return;
         }
         // Behavior 5 moves to the point attackRanges[kind] beside the player, on the enemy's own
         // side and row. The timer is the straight-line distance divided by the slot 15 speed,
         // with 6-bit fixed-point shifts around FixedMath.sqrt.
         case 5: {
            short[] params = behaviorTable[kind][5][1];
            sprite.extraShorts[18] = sprite.screenY;
            if (sprite.screenX < player.screenX) {
               sprite.extraShorts[17] = (short) (player.screenX + attackRanges[kind]);
            } else {
               sprite.extraShorts[17] = (short) (player.screenX - attackRanges[kind]);
            }
            short angle = angleBetween(sprite.screenX, sprite.screenY, sprite.extraShorts[17], sprite.extraShorts[18]);
            applyStance(sprite, kind, params);
            setVelocityAngle(sprite, sprite.extraShorts[15], angle);
            int dx = sprite.extraShorts[17] - sprite.screenX;
            int dy = sprite.extraShorts[18] - sprite.screenY;
            sprite.timer = FixedMath.sqrt(dx * dx + dy * dy << 6) / sprite.extraShorts[15] >> 6;
            return;
         }
         // Behavior 6 picks an attack and heads for a random X between that attack's near and far
         // offsets on the enemy's side of the player, in the player's row. Its timer is derived
         // from the distance as in behavior 5.
         case 6: {
            facePlayer(sprite);
            sprite.extraShorts[16] = 1;
            int count;
            if ((count = behaviorTable[kind][9].length) > 2) {
               sprite.extraShorts[16] = (short) (pickWeighted(behaviorTable[kind][9][count - 1]) + 1);
            }
            short[] attack = behaviorTable[kind][9][sprite.extraShorts[16]];
            short near = attack[0];
            short far = attack[1];
            sprite.extraShorts[18] = player.screenY;
            if (sprite.screenX < player.screenX) {
               sprite.extraShorts[17] = (short) GfxUtil.randomInt(player.screenX - far, player.screenX - near);
            } else {
               sprite.extraShorts[17] = (short) GfxUtil.randomInt(player.screenX + near, player.screenX + far);
            }
            short angle = angleBetween(sprite.screenX, sprite.screenY, sprite.extraShorts[17], sprite.extraShorts[18]);
            applyStance(sprite, kind, behaviorTable[kind][6][1]);
            setVelocityAngle(sprite, sprite.extraShorts[15], angle);
            int dx = sprite.extraShorts[17] - sprite.screenX;
            int dy = player.screenY - sprite.screenY;
            sprite.timer = FixedMath.sqrt(dx * dx + dy * dy << 6) / sprite.extraShorts[15] >> 6;
            return;
         }
         // Behavior 8 stands still before attacking. Higher levels in slot 21 shorten the longest
         // wait but never below the minimum: {6, 100} at level 3 waits 6 to 97 ticks.
         case 8: {
            short[] range = behaviorTable[kind][8][1];
            sprite.extraShorts[6] = 0;
            sprite.extraShorts[7] = 0;
            sprite.extraShorts[0] = randomIdleSequence();
            sprite.extraShorts[1] = 0;
            sprite.timer = GfxUtil.randomInt(range[0], Math.max(range[0], range[1] - sprite.extraShorts[21]));
            return;
         }
         case 9: {
            // When no attack was carried over, the type decides one. Type 37 uses attack 1 only if
            // the player is inside attack 1's reach box.
            if (sprite.extraShorts[16] == -1) {
               // choose which attack to use
               switch (sprite.typeId) {
                  case 37: {
                     short[] attack = behaviorTable[kind][9][1];
                     int left = sprite.facing == 2 ? sprite.screenX + attack[2] : sprite.screenX - attack[3];
                     if (BoxList.rectsIntersect(player.screenX + player.currentShape.getX(0), player.screenY + player.currentShape.getY(0), player.currentShape.getWidth(0), player.currentShape.getHeight(0), left, sprite.screenY + sprite.currentShape.getY(0),
                           attack[3] - attack[2], sprite.currentShape.getHeight(0))) {
                        sprite.extraShorts[16] = 1;
                     } else {
                        sprite.extraShorts[16] = 2;
                     }
                     break;
                  }
                  case 39:
                     sprite.extraShorts[16] = 1;
                     break;
                  case 40:
                     sprite.extraShorts[16] = 2;
                     break;
                  // Type 41 lunges: it stops its stance speed and friction and aims at the player
                  // at speed 5 before attacking.
                  case 41: {
                     sprite.extraShorts[16] = 3;
                     short angle = angleBetween(sprite.screenX, sprite.screenY, player.screenX, player.screenY);
                     sprite.extraShorts[15] = 0;
                     sprite.extraShorts[9] = 0;
                     setVelocityAngle(sprite, 5, angle);
                     break;
                  }
                  case 42:
                     // Types 42 and 47 choose by attackWeights, so type 42 ends up with attack 1,
                     // 2 or 3 and type 47 with 2, 3 or 4.
                     sprite.extraShorts[16] = (short) (pickWeighted(attackWeights) + 1);
                     break;
                  case 43:
                  case 44:
                  case 45:
                     sprite.extraShorts[16] = 3;
                     break;
                  case 46:
                     if (GfxUtil.randomInt(0, 1) == 0) {
                        sprite.extraShorts[16] = 3;
                        // Type 46 either charges along Y toward the player's row with attack 3,
                        // using speedTable[12][0] << 6 as the speed, or uses attack 4.
                        int speed = speedTable[12][0] << 6;
                        sprite.extraShorts[7] = (short) (sprite.screenY > player.screenY ? -speed : speed);
                        sprite.extraShorts[6] = 0;
                        break;
                     }
                     sprite.extraShorts[16] = 4;
                     break;
                  case 47:
                     sprite.extraShorts[16] = (short) (pickWeighted(attackWeights) + 2);
                     break;
                  default:
                     break;
               }
            }
            // Attack n plays sequence 10 + n: attack 2 plays sequence 12.
            sprite.extraShorts[0] = (short) (11 + sprite.extraShorts[16] - 1);
            sprite.extraShorts[1] = 0;
            break;
         }
         default:
            break;
      }
   }

   /**
    * Runs one AI step for an enemy in a free sequence. It first handles pending or initial
    * behaviors and lets armored enemies cut in with attack 1. It then faces the player and
    * advances the current behavior's timer or movement.
    */
   private void updateBehavior(Sprite enemy, short kind) {
      // A behavior of -1 means the enemy has never been given one, so it starts by walking in from
      // the edge.
      if (enemy.behavior == -1) {
         setBehavior(enemy, (byte) 0, kind);
      } else if (enemy.pendingBehavior > 0) {
         setBehavior(enemy, enemy.pendingBehavior, kind);
         enemy.pendingBehavior = 0;
      } else if (player.sequenceIndex != 22 && (enemy.typeId >= 43 && enemy.typeId <= 47 || enemy.rowIndex > 0)) {
         // Heavy enemies that are walking, idling, wandering or side-stepping switch straight to
         // attack 1's wind-up when the player enters that attack's reach box.
         switch (enemy.behavior) {
            case 0:
            case 1:
            case 2:
            case 5: {
               short[] attack = behaviorTable[kind][9][1];
               // An attack row {near, far, from, to} reaches from to to ahead of the enemy. With
               // {48, 80, 0, 80}, facing 2 covers X to X+80, and the other facing covers X-80 to
               // X. The box height is that of the enemy's box 0.
               int left = enemy.facing == 2 ? enemy.screenX + attack[2] : enemy.screenX - attack[3];
               if (BoxList.rectsIntersect(player.screenX + player.currentShape.getX(0), player.screenY + player.currentShape.getY(0), player.currentShape.getWidth(0), player.currentShape.getHeight(0), left, enemy.screenY + enemy.currentShape.getY(0),
                     attack[3] - attack[2], enemy.currentShape.getHeight(0))) {
                  enemy.extraShorts[16] = 1;
                  setBehavior(enemy, (byte) 8, kind);
                  return;
               }
               break;
            }
            default:
               break;
         }
      }
      // Every behavior faces the player before stepping, so the reach box is always in front.
      facePlayer(enemy);
      switch (enemy.behavior) {
         case 0: {
            // The entry walk ends only once the enemy's whole bounds are inside the view. Its next
            // behavior comes from row 0 of its table.
            int left = enemy.screenX + enemy.minOffsetX;
            if (left > world.renderer.scrollX && left + enemy.getBoundsWidth() < world.renderer.scrollX + world.renderer.visibleWidth) {
               setBehavior(enemy, (byte) pickWeighted(behaviorTable[kind][0][0]), kind);
            }
            return;
         }
         case 1:
            if (--enemy.timer <= 0) {
               setBehavior(enemy, (byte) pickWeighted(behaviorTable[kind][1][0]), kind);
            }
            return;
         case 2:
            // Wandering rotates the heading by the turn step each tick, clockwise or
            // counter-clockwise by slot 17, until the timer runs out.
            setVelocityAngle(enemy, enemy.extraShorts[15], enemy.extraShorts[16]);
            if (enemy.extraShorts[17] == 0) {
               enemy.extraShorts[16] = (short) (enemy.extraShorts[16] + enemy.extraShorts[18]);
            } else {
               enemy.extraShorts[16] = (short) (enemy.extraShorts[16] - enemy.extraShorts[18]);
            }
            if (--enemy.timer <= 0) {
               setBehavior(enemy, (byte) pickWeighted(behaviorTable[kind][2][0]), kind);
            }
            return;
         case 3:
         case 7: {
            // The approach target is recomputed every tick at the standoff distance from the
            // moving player, on the enemy's current side.
            if (enemy.screenX < player.screenX) {
               enemy.extraShorts[17] = (short) (player.screenX - enemy.extraShorts[18]);
            } else {
               enemy.extraShorts[17] = (short) (player.screenX + enemy.extraShorts[18]);
            }
            short angle = angleBetween(enemy.screenX, enemy.screenY, enemy.extraShorts[17], player.screenY);
            setVelocityAngle(enemy, enemy.extraShorts[15], angle);
            short[] attack = behaviorTable[kind][9][enemy.extraShorts[16]];
            int left = enemy.facing == 2 ? enemy.screenX + attack[2] : enemy.screenX - attack[3];
            if (BoxList.rectsIntersect(player.screenX + player.currentShape.getX(0), player.screenY + player.currentShape.getY(0), player.currentShape.getWidth(0), player.currentShape.getHeight(0), left, enemy.screenY + enemy.currentShape.getY(0), attack[3] - attack[2],
                  enemy.currentShape.getHeight(0))) {
               // Once in reach, an approach in behavior 7 goes to wind-up. A plain approach in
               // behavior 3 rolls a new behavior from row 0 instead.
               if (enemy.behavior != 3) {
                  setBehavior(enemy, (byte) 8, kind);
               } else {
                  setBehavior(enemy, (byte) pickWeighted(behaviorTable[kind][3][0]), kind);
               }
            } else {
               if (--enemy.timer > 0) {
                  return;
               }
               setBehavior(enemy, (byte) pickWeighted(behaviorTable[kind][enemy.behavior][0]), kind);
            }
            return;
         }
         case 4:
            // While the player is within range the enemy keeps moving away, at 180 degrees when
            // left of the player. Once out of range it rolls a new behavior. Because the timer is
            // also checked in the same tick, a second roll can replace the first.
            if (Math.abs(player.screenX - enemy.screenX) < attackRanges[kind]) {
               int angle = enemy.screenX < player.screenX ? 180 : 0;
               setVelocityAngle(enemy, enemy.extraShorts[15], (short) angle);
            } else {
               setBehavior(enemy, (byte) pickWeighted(behaviorTable[kind][4][0]), kind);
            }
            if (--enemy.timer <= 0) {
               setBehavior(enemy, (byte) pickWeighted(behaviorTable[kind][4][0]), kind);
               return;
            }
            // A retreat that leaves the view turns into a side-step back toward the player.
            if (isOffscreen(enemy, 0)) {
               setBehavior(enemy, (byte) 5, kind);
            }
            return;
         case 5:
            if (--enemy.timer <= 0) {
               setBehavior(enemy, (byte) pickWeighted(behaviorTable[kind][5][0]), kind);
            }
            return;
         case 6:
            if (--enemy.timer <= 0) {
               setBehavior(enemy, (byte) 8, kind);
            }
            return;
         case 8:
            if (--enemy.timer <= 0) {
               // At the end of the wind-up the attack starts if the player is in reach, or if the
               // third value of the wind-up row for that attack is nonzero. Otherwise a new
               // behavior is rolled.
               short[] attack = behaviorTable[kind][9][enemy.extraShorts[16]];
               int left = enemy.facing == 2 ? enemy.screenX + attack[2] : enemy.screenX - attack[3];
               if (BoxList.rectsIntersect(player.screenX + player.currentShape.getX(0), player.screenY + player.currentShape.getY(0), player.currentShape.getWidth(0), player.currentShape.getHeight(0), left, enemy.screenY + enemy.currentShape.getY(0), attack[3] - attack[2],
                     enemy.currentShape.getHeight(0)) || behaviorTable[kind][8][enemy.extraShorts[16]][2] != 0) {
                  setBehavior(enemy, (byte) 9, kind);
               } else {
                  setBehavior(enemy, (byte) pickWeighted(behaviorTable[kind][8][0]), kind);
               }
            }
            return;
         case 9:
            // Behavior 9 waits while the attack sequence plays. Only when the script has returned
            // the enemy to sequence 0 or 1 does it decide what comes next.
            if (enemy.sequenceIndex != 0 && enemy.sequenceIndex != 1) {
               return;
            }
            // Type 43 follows attack 2 with attack 4 when the player is airborne.
            if (enemy.typeId == 43 && enemy.extraShorts[16] == 2 && player.screenZ > 0) {
               enemy.extraShorts[16] = 4;
               setBehavior(enemy, (byte) 9, kind);
               return;
            }
            setBehavior(enemy, (byte) pickWeighted(behaviorTable[kind][9][0]), kind);
            return;
         default:
            return;
      }
   }

   /**
    * Settles one hit of the attacker's box against the target's box 0 and returns true only when
    * damage was dealt, not when it was blocked. It applies the hit freeze, invincibility, guard,
    * damage, knockback and stagger. For kills by the player it also handles score, drops and stage
    * progress, and for the player's death it chooses between a refill and screen 7.
    */
   private boolean resolveHit(Sprite attacker, short box, boolean holdAttacker, Sprite target, short holdFrames, short invincibleFrames, short dizzyPower, short damage, short hitType) {
      // Player-side attackers are the player itself and its attack sprites 77, 78 and 79.
      // Everything else counts as an enemy attack.
      boolean fromPlayer = attacker.typeId == 0 || attacker.typeId == 77 || attacker.typeId == 78 || attacker.typeId == 79;
      boolean hit = false;
      // Heavy targets have armor in slot 20 and a stagger count in slot 19.
      boolean heavy = target.typeId >= 43 && target.typeId <= 47 || target.rowIndex > 0;
      // A hit needs overlap, a target that is not invincible and still alive, and a state that can
      // be hit: enemies cannot hit the player in sequences 22 or 17, and the player cannot hit a
      // target in sequence 8.
      if (TileMap.checkOverlap(attacker, box, target, 0, false) && target.extraShorts[11] <= 0 && target.extraShort > 0
            && (!fromPlayer && target.sequenceIndex != 22 && target.sequenceIndex != 17 || fromPlayer && target.sequenceIndex != 8)) {
         int amount = damage;
         if (attacker.typeId == 0) {
            if (target.typeId >= 34 && target.typeId <= 42) {
               // A hit on types 34 to 42 is remembered in player.children[0], which must therefore
               // already be allocated.
               player.children[0] = target;
            }
            // Player damage adds the bonus in slot 29. Sequences 8 to 11 and 13 add slot 37 tenths
            // on top, so 20 with 5 becomes 30. A critical roll on slot 32 per-mille then doubles
            // the damage.
            amount = damage + player.extraShorts[29];
            switch (attacker.sequenceIndex) {
               case 8:
               case 9:
               case 10:
               case 11:
               case 13:
                  amount += player.extraShorts[37] * amount / 10;
                  break;
               default:
                  break;
            }
            if (chance(attacker.extraShorts[32])) {
               amount <<= 1;
               this.criticalHit = true;
            }
         } else if (!fromPlayer) {
            // Enemy damage grows by level ninths: damage 10 from a level 3 thrower is 10 + 30 / 9
            // = 13. Enemy types 34 to 47 use their slot 21, and shots use the level copied into
            // their behavior byte.
            amount = damage + (attacker.typeId >= 34 && attacker.typeId <= 47 ? attacker.extraShorts[21] : attacker.behavior) * damage / 9;
         }
         short[] attackerVars = attacker.extraShorts;
         // The attacker freezes only if it is not already frozen, so overlapping hits do not
         // extend the freeze. An armored heavy target does not freeze at all.
         if (holdAttacker && attackerVars[5] <= 0) {
            attackerVars[5] = holdFrames;
         }
         if (!heavy || target.extraShorts[20] <= 0) {
            target.extraShorts[5] = holdFrames;
         }
         // Invincibility covers the freeze plus the given frames, so the target cannot be hit
         // again while frozen.
         target.extraShorts[11] = (short) (invincibleFrames + holdFrames);
         target.extraShorts[7] = 0;
         int guard = 0;
         int breakPower = 0;
         // Guarding applies only to player hits. Type 35 guards in sequences 1 and 12 with half to
         // all of its level. Type 44 also guards while moving and guards fully in 1 and 12.
         if (fromPlayer) {
            switch (target.typeId) {
               case 35:
                  switch (target.sequenceIndex) {
                     case 1:
                     case 12:
                        guard = GfxUtil.randomInt(target.extraShorts[21] >> 1, target.extraShorts[21]);
                        break;
                     default:
                        break;
                  }
                  break;
               case 44:
                  switch (target.sequenceIndex) {
                     case 0:
                     case 2:
                        guard = GfxUtil.randomInt(target.extraShorts[21] >> 1, target.extraShorts[21]);
                        break;
                     case 1:
                     case 12:
                        guard = target.extraShorts[21];
                        break;
                     default:
                        break;
                  }
                  break;
               default:
                  break;
            }
            // The attack's guard-break power is compared with the guard. Light attacks roll 0 to
            // slot 31, heavy ones use the full slot 31, sprites 77 and 78 use it in full too, and
            // 999 from sequence 17 or sprite 79 breaks any guard.
            if (guard > 0) {
               switch (attacker.typeId) {
                  case 0:
                     switch (attacker.sequenceIndex) {
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 10:
                        case 14:
                           breakPower = GfxUtil.randomInt(0, player.extraShorts[31]);
                           break;
                        case 7:
                        case 11:
                        case 13:
                           breakPower = player.extraShorts[31];
                           break;
                        case 8:
                        case 9:
                           breakPower = GfxUtil.randomInt(player.extraShorts[31] >> 1, player.extraShorts[31]);
                           break;
                        case 17:
                           breakPower = 999;
                           break;
                        default:
                           break;
                     }
                     break;
                  case 77:
                  case 78:
                     breakPower = player.extraShorts[31];
                     break;
                  case 79:
                     breakPower = 999;
                     break;
                  default:
                     break;
               }
            }
            // Any player hit makes the target drop whatever it holds, and the held sprite loses
            // its back link too. This is how a grabbed player is freed.
            if (target.children != null) {
               target.children[0].children = null;
               target.children = null;
            }
         }
         // A block pushes the target back slowly and puts it in sequence 12. No damage is dealt,
         // and the function returns false.
         if (breakPower < guard) {
            // blocked
            target.extraShorts[6] = 426;
            target.extraShorts[9] = 106;
            target.extraShorts[0] = 12;
            target.extraShorts[1] = 0;
            Sprite spark = world.sprites[60].copy();
            short[] center = overlapCenter(attacker, box, target, 0);
            spark.setPosition3D(center[0], center[1], center[2]);
            spark.turn(target.orientation);
            world.addLayerSprite(spark.layer, spark);
         } else {
            // A spark is placed at the centre of the box overlap. Player hits with a hit type
            // other than 0 or 1 show the spark's heavier frame 1.
            Sprite spark = world.sprites[57].copy();
            short[] center = overlapCenter(attacker, box, target, 0);
            spark.setPosition3D(center[0], center[1], center[2]);
            if (fromPlayer) {
               if (hitType != 0 && hitType != 1) {
                  spark.setFrame(1);
               }
            } else if (chance(target.extraShorts[33])) {
               // When the player is hit, slot 33 is its per-mille chance to fire counter sprite
               // 78. It appears at the attacker, or at the thrower linked to a shot, at half the
               // player's height.
               Sprite counter = world.sprites[78].copy();
               switch (attacker.typeId) {
                  case 49:
                  case 51:
                  case 53:
                  case 54:
                  case 56:
                     if (attacker.children != null) {
                        Sprite owner = attacker.children[0];
                        counter.setPosition3D(owner.screenX, owner.screenY, target.screenZ + (target.getBoundsHeight() >> 1));
                     }
                     break;
                  default:
                     counter.setPosition3D(attacker.screenX, attacker.screenY, target.screenZ + (target.getBoundsHeight() >> 1));
                     break;
               }
               counter.setDirection(target.orientation);
               world.addLayerSprite(counter.layer, counter);
            }
            spark.turn(GfxUtil.randomInt(0, 7));
            world.addLayerSprite(spark.layer, spark);
            // The extra flash is skipped for the boss type 48.
            if (target.typeId != 48) {
               Sprite flash = world.sprites[62].copy();
               flash.setPosition3D(center[0], center[1], center[2]);
               flash.setDirection(target.orientation);
               world.addLayerSprite(flash.layer, flash);
            }
            hit = true;
            // Player hits clear the target's dizzy count. Enemy hits on the player set it from
            // dizzy power, raised by half per attacker level and divided by twice the player's
            // slot 31, so slot 31 must not be zero. For example, 25 power at level 2 with slot 31
            // at 5 gives 50 / 10 = 5 ticks, clamped to 0 to 13.
            if (dizzyPower > 0) {
               if (fromPlayer) {
                  target.extraShorts[14] = 0;
               } else {
                  short level = target.typeId >= 34 && target.typeId <= 47 ? target.extraShorts[21] : target.behavior;
                  target.extraShorts[14] = (short) ((dizzyPower + (level * dizzyPower >> 1)) / (target.extraShorts[31] << 1));
               }
               if (target.extraShorts[14] > 13) {
                  target.extraShorts[14] = 13;
               } else if (target.extraShorts[14] < 0) {
                  target.extraShorts[14] = 0;
               }
            }
            // Health is reduced and frame 1 of the next sequence is requested.
            target.extraShort -= amount;
            target.extraShorts[1] = 1;
            if (target.extraShort > 0) {
               // The hit type decides knockback for survivors. 0 pushes lightly and juggles an
               // airborne target. 1 pops the target up. 2 sends it straight up. 3 launches it with
               // random Y drift and may allow a return from off screen. 4 pushes hard, breaks
               // armor and spikes an airborne target down. 5 launches it high.
               switch (hitType) {
                  case 0:
                     target.extraShorts[6] = 568;
                     target.extraShorts[9] = 94;
                     if (target.screenZ > 0) {
                        target.extraShorts[8] = (short) GfxUtil.randomInt(787, 1024);
                     }
                     break;
                  case 1:
                     target.extraShorts[6] = 102;
                     target.extraShorts[8] = (short) GfxUtil.randomInt(787, 1024);
                     break;
                  case 2:
                     target.extraShorts[8] = 1024;
                     break;
                  case 3:
                     target.extraShorts[6] = 1137;
                     target.extraShorts[7] = (short) GfxUtil.randomInt(-204, 204);
                     target.extraShorts[8] = 1137;
                     if (fromPlayer) {
                        // Slot 23 is set only when a player launch starts with the target on
                        // screen. It allows the target to be brought back once in updateEnemy.
                        target.extraShorts[23] = (short) (isOffscreen(target, -target.currentShape.getWidth(0) + 2) ? 0 : 1);
                     }
                     break;
                  case 4:
                     target.extraShorts[6] = 1137;
                     if (heavy) {
                        target.extraShorts[20] = 0;
                     }
                     if (target.screenZ > 0) {
                        target.extraShorts[8] = -1706;
                     } else {
                        target.extraShorts[8] = 853;
                     }
                     break;
                  case 5:
                     target.extraShorts[8] = 1706;
                     break;
                  default:
                     break;
               }
               // Heavy targets without armor count hits in slot 19, 15 each, except from attacker
               // sequences 11 and 17. With the decay of 1 per tick, four quick hits pass 50 and
               // give 500 armor, a one-tick freeze and sequence 10.
               if (heavy && target.extraShorts[20] <= 0 && attacker.sequenceIndex != 17 && attacker.sequenceIndex != 11) {
                  target.extraShorts[19] += 15;
                  if (target.extraShorts[19] >= 50) {
                     target.extraShorts[5] = 1;
                     target.extraShorts[20] = 500;
                     target.extraShorts[0] = 10;
                     target.extraShorts[1] = 0;
                  }
               }
               // An armored target is not moved. The armor drops by the player's slot 31 minus the
               // target's level, and when it is used up the stagger count restarts from zero.
               if (heavy && target.extraShorts[20] > 0) {
                  int pierce = player.extraShorts[31] - target.extraShorts[21];
                  target.extraShorts[6] = 0;
                  target.extraShorts[8] = 0;
                  target.extraShorts[20] -= pierce;
                  if (target.extraShorts[20] <= 0) {
                     target.extraShorts[20] = 0;
                     target.extraShorts[19] = 0;
                  }
                  target.extraShorts[5] = 1;
                  target.extraShorts[14] = 0;
               } else if (target.screenZ <= 0 && target.extraShorts[8] <= 0 && (target.typeId != 0 || target.sequenceIndex != 21) && (!fromPlayer || target.sequenceIndex != 7)) {
                  // A grounded enemy hit by the player enters sequence 4. A grounded player gains
                  // 40 stagger per hit: the first two hits give sequence 18, and the third, at
                  // 120, knocks the player into the air in sequence 20.
                  if (fromPlayer) {
                     target.extraShorts[0] = 4;
                  } else {
                     target.extraShorts[57] += 40;
                     if (target.extraShorts[57] >= 100) {
                        target.extraShorts[0] = 20;
                        target.extraShorts[6] = 1137;
                        target.extraShorts[8] = 1137;
                     } else {
                        target.extraShorts[0] = 18;
                     }
                  }
               } else {
                  // Airborne or launched targets go to sequence 6 (enemies) or 20 (player). A
                  // player juggled up to 110 stagger instead gets 15 invincibility frames and a
                  // 5-frame freeze, and the count resets.
                  if (hitType == 0) {
                     target.extraShorts[6] = 1137;
                     target.extraShorts[8] = 1137;
                  }
                  if (!fromPlayer) {
                     target.extraShorts[57] += 40;
                     if (target.extraShorts[57] >= 110) {
                        target.extraShorts[11] = 15;
                        target.extraShorts[5] = 5;
                        target.extraShorts[57] = 0;
                     }
                  }
                  target.extraShorts[0] = fromPlayer ? (short) 6 : (short) 20;
               }
            } else {
               // A killing blow always launches the victim.
               target.extraShorts[6] = 1024;
               target.extraShorts[8] = 1280;
               target.extraShorts[0] = fromPlayer ? (short) 6 : (short) 20;
               if (fromPlayer) {
                  // Killing the boss requests sequence 8 and, if slot 59 holds a result, queues
                  // screen 5 with it.
                  if (target.typeId == 48) {
                     target.extraShorts[0] = 8;
                     target.extraShorts[1] = 0;
                     if (player.extraShorts[59] > 0) {
                        Progress.queueScreen(5);
                        GameScreen.resultValue = player.extraShorts[59];
                     }
                  } else {
                     // Slot 52 is the kill total, with a notice on every 20th kill. Slot 53 counts
                     // kills for the area-unlock rules and slot 54 counts those of types 40 to 42.
                     if (++player.extraShorts[52] % 20 == 0) {
                        GameScreen.showNotice(strings[14] + strings[4] + player.extraShorts[52]);
                     }
                     player.extraShorts[53]++;
                     // Each kill lowers the quota of the player's current area in slot 55. When it
                     // reaches zero, or when a flagged enemy dies, any active bonus ends.
                     if (GameScreen.stageQuotas[player.extraShorts[55]] > 0 && --GameScreen.stageQuotas[player.extraShorts[55]] == 0) {
                        GameScreen.activeBonus = null;
                     }
                     if (target.specialFlag > 0) {
                        GameScreen.activeBonus = null;
                     }
                     if (target.typeId >= 40 && target.typeId <= 42) {
                        player.extraShorts[54]++;
                     }
                     if (stageTable[stage][0] != -1) {
                        // Goal 2 counts any kill, and a goal equal to the victim's typeId counts
                        // that kill. Goals 72 and 73 instead try to drop the collectible that
                        // updatePickups counts when it is picked up.
                        if (target.typeId != stageTable[stage][0] && stageTable[stage][0] != 2) {
                           if (stageTable[stage][0] == 72) {
                              spawnPickup(target, (short) 72);
                           } else if (stageTable[stage][0] == 73) {
                              spawnPickup(target, (short) 73);
                           }
                        } else {
                           advanceProgress();
                        }
                     }
                     // Score is doubled under a type 2 bonus for the current area, then raised by
                     // slot 40 percent: 18 with 50 becomes 27, given to addScore.
                     int score = killScores[target.typeId - 34];
                     if (GameScreen.activeBonus != null && GameScreen.activeBonus[1] == 2 && GameScreen.activeBonus[0] == player.extraShorts[55]) {
                        score <<= 1;
                     }
                     addScore(score + score * player.extraShorts[40] / 100);
                     spawnPickup(target, (short) 74);
                     spawnPickup(target, (short) 75);
                     // Types 43 to 47 drop five more gold, a weighted item, an extra potion on
                     // frame 2 and one rare item (id 15 or 16), with a green flash and a strong
                     // vibration.
                     if (target.typeId >= 43 && target.typeId <= 47) {
                        target.extraShorts[23] = 1;
                        for (int k = 0; k < 5; k++) {
                           spawnPickup(target, (short) 75);
                        }
                        spawnPickup(target, (short) 76);
                        Sprite potion = world.sprites[74].copy();
                        potion.setPosition3D(target.screenX, target.screenY, target.screenZ);
                        potion.setFrame(2);
                        potion.timer = potion.typeId == 75 ? 150 : 999;
                        potion.deltaX = GfxUtil.randomInt(-256, 256);
                        potion.deltaY = GfxUtil.randomInt(-85, 85);
                        potion.deltaZ = GfxUtil.randomInt(1280, 1024);
                        world.addLayerSprite(potion.layer, potion);
                        spawnItem(target, false);
                        world.renderer.setAnimation(greenFlash, true, (short) 18);
                        GameScreen.vibration = 20;
                     } else if (heavy) {
                        // Other heavy enemies add 1 to Progress int slot 9 and drop two gold
                        // pickups and an item.
                        Progress.setInt1(9, Progress.getInt1(9) + 1);
                        for (int k = 0; k < 2; k++) {
                           spawnPickup(target, (short) 75);
                        }
                        spawnPickup(target, (short) 76);
                     }
                  }
               } else if (player.extraShorts[56] == 1) {
                  // With the slot 56 flag set, the player cannot die: lethal damage refills health
                  // to the maximum in slot 13.
                  player.extraShort = player.extraShorts[13];
               } else {
                  Progress.queueScreen(7);
               }
            }
         }
         // Direct attackers that are not player attack sprites turn a non-boss target around when
         // both face the same way, so the target faces the attacker. Type 50 decides by which side
         // of the target it is on.
         if (attacker.typeId != 77 && attacker.typeId != 79 && attacker.typeId != 78 && target.typeId != 48 && (attacker.typeId != 50 && attacker.facing == target.facing
               || attacker.typeId == 50 && (attacker.screenX > target.screenX && target.facing == 6 || attacker.screenX < target.screenX && target.facing == 2))) {
            target.turn(2);
         }
      }
      // The boss never keeps horizontal speed from a hit attempt, even one that missed.
      if (target.typeId == 48) {
         target.extraShorts[6] = 0;
         target.extraShorts[7] = 0;
      }
      return hit;
   }

   /**
    * Adds experience in extraInts[0] against the threshold in extraInts[1], which must be
    * positive. Each level-up raises slot 28, adds 5 to slot 45, raises the threshold by 20% and
    * requests sequence 25. The rest recurses so one large gain can cross several levels: with 900
    * of 1000, adding 1500 gives two levels and leaves 200 toward 1440.
    */
   private void addScore(int amount) {
      player.extraInts[0] += amount;
      if (player.extraInts[0] >= player.extraInts[1]) {
         player.extraShorts[28]++;
         player.extraShorts[45] += 5;
         player.extraInts[0] -= player.extraInts[1];
         player.extraInts[1] = player.extraInts[1] * 12 / 10;
         if (player.extraInts[0] > 0) {
            int rest = player.extraInts[0];
            player.extraInts[0] = 0;
            addScore(rest);
         } else {
            player.extraInts[0] = 0;
         }
         player.extraShorts[0] = 25;
         player.extraShorts[1] = 0;
      }
   }

   /**
    * Spawns sprite 76 carrying an item id: a common drop picks 0 to 14 and a rare one 15 or 16.
    * The rare ids show frames 1 and 2, and the timer of 999 keeps the drop around long.
    */
   private void spawnItem(Sprite source, boolean common) {
      Sprite item = world.sprites[76].copy();
      item.setPosition3D(source.screenX, source.screenY, source.screenZ);
      int low;
      int high;
      if (common) {
         low = 0;
         high = 14;
      } else {
         low = 15;
         high = 16;
      }
      item.extraShort = (short) GfxUtil.randomInt(low, high);
      if (item.extraShort == 15) {
         item.setFrame(1);
      } else if (item.extraShort == 16) {
         item.setFrame(2);
      }
      item.timer = 999;
      world.addLayerSprite(item.layer, item);
   }

   /**
    * Creates a drop of template kind at the source and returns whether one was created. 72 and 73
    * are goal collectibles, 74 potions, 75 gold and 76 items. Sources above typeId 47 map to table
    * row typeId - 51, so typeIds 65 to 68 use rows 14 to 17, while enemies use typeId - 34.
    */
   private boolean spawnPickup(Sprite source, short kind) {
      int index = source.typeId > 47 ? source.typeId - 65 + 13 + 1 : source.typeId - 34;
      Sprite pickup = world.sprites[kind].copy();
      switch (kind) {
         case 72:
         case 73:
            // Collectibles drop only while the goal is unmet, and then only 20% of the time.
            if (progress < stageTable[stage][1] && chance(200)) {
               break;
            }
            return false;
         case 74: {
            // Crates (types 65 and 66) give the power potion, frame 3, with rowIndex × 20
            // per-mille chance, or else frame rowIndex / 6. Other sources roll their dropChances
            // row, and -1 means no potion.
            short frame = source.typeId != 66 && source.typeId != 65 ? pickWeighted(dropChances[index]) : chance(source.rowIndex * 20) ? (short) 3 : (short) (source.rowIndex / 6);
            if (frame == -1) {
               return false;
            }
            pickup.setFrame(frame);
            break;
         }
         case 75: {
            short gold = 0;
            // A type 1 bonus active for the player's area guarantees gold and raises the maximum
            // by 200. Otherwise gold drops with the row's per-mille chance: row 0 gives 10 to 40
            // gold 45% of the time.
            if (GameScreen.activeBonus != null && GameScreen.activeBonus[1] == 1 && GameScreen.activeBonus[0] == player.extraShorts[55]) {
               gold = (short) GfxUtil.randomInt(goldRanges[index][1], goldRanges[index][2] + 200);
            } else if (chance(goldRanges[index][0])) {
               gold = (short) GfxUtil.randomInt(goldRanges[index][1], goldRanges[index][2]);
            }
            // Crates add 50 gold per rowIndex, and slot 41 then adds its percentage.
            if (source.typeId == 66 || source.typeId == 65) {
               gold += source.rowIndex * 50;
            }
            short total = (short) (gold + gold * player.extraShorts[41] / 100);
            // The amount chooses the coin frame: 700 or more shows frame 3, 400 frame 2 and 200
            // frame 1. A total of 0 creates nothing.
            if (total > 0) {
               pickup.extraShort = total;
               if (total >= 700) {
                  pickup.setFrame(3);
                  break;
               }
               if (total >= 400) {
                  pickup.setFrame(2);
                  break;
               }
               if (total >= 200) {
                  pickup.setFrame(1);
               }
               break;
            }
            return false;
         }
         case 76:
            // Types 43 and above roll their itemWeights row, while type 68 picks any id from 0 to
            // 16. Other sources with a positive rowIndex give a rare id 93% of the time.
            if (source.typeId >= 43) {
               pickup.extraShort = source.typeId == 68 ? (short) GfxUtil.randomInt(0, 16) : pickWeighted(itemWeights[source.typeId - 43]);
            } else if (source.rowIndex > 0) {
               if (chance(930)) {
                  pickup.extraShort = (short) GfxUtil.randomInt(15, 16);
               } else {
                  pickup.extraShort = (short) GfxUtil.randomInt(0, 14);
               }
            }
            // The item frame follows the id, as in spawnItem.
            if (pickup.extraShort <= 14) {
               pickup.setFrame(0);
            } else if (pickup.extraShort == 15) {
               pickup.setFrame(1);
            } else {
               pickup.setFrame(2);
            }
            break;
         default:
            break;
      }
      pickup.setPosition3D(source.screenX, source.screenY, source.screenZ);
      // Gold templates (typeId 75) expire after 150 ticks and everything else after 999.
      pickup.timer = pickup.typeId == 75 ? 150 : 999;
      // Drops burst out with random sideways speed and an upward Z speed. updatePickups then lets
      // them fall and bounce.
      pickup.deltaX = GfxUtil.randomInt(-256, 256);
      pickup.deltaY = GfxUtil.randomInt(-85, 85);
      pickup.deltaZ = GfxUtil.randomInt(1280, 1024);
      world.addLayerSprite(pickup.layer, pickup);
      return true;
   }

   /**
    * Counts one step toward the stage goal. Only the step that makes progress equal to the goal
    * runs the reward below, and later calls change nothing: with a goal of 20, only the 20th call
    * pays out.
    */
   private void advanceProgress() {
      if (progress < stageTable[stage][1] && ++progress == stageTable[stage][1]) {
         GameScreen.showMessage(strings[6] + strings[21]);
         // Text entries 5 (units) and 6 (names) are loaded only for this message and released
         // again with closePak.
         GfxUtil.loadPak("/playString.pak");
         String[] units = GfxUtil.splitText(GfxUtil.loadText(5), '\n');
         String[] characters = GfxUtil.splitText(GfxUtil.loadText(6), '\n');
         GfxUtil.closePak();
         // The stage is read from Progress byte 9 again. The first clear of stage n sets flag byte
         // 76 + n and grants the bonus item in column 5 of stageTable.
         byte current = Progress.getByte1(9);
         short clearedFlag;
         if (Progress.getByte1(clearedFlag = (short) (77 + current - 1)) == 0) {
            Progress.setByte1(clearedFlag, 1);
            grantReward(stageTable[current][5]);
         }
         // Reward type 0 pays gold into extraInts[2] and the Progress int 7 total. Type 1 gives
         // experience raised by slot 40 percent. Type 2 grants an item. Type 3 unlocks a
         // character.
         switch (stageTable[current][3]) {
            case 0:
               player.extraInts[2] += stageTable[current][4];
               GameScreen.showMessage(strings[16] + stageTable[current][4] + units[0]);
               Progress.setInt1(7, Progress.getInt1(7) + stageTable[current][4]);
               break;
            case 1: {
               int exp = stageTable[current][4] + stageTable[current][4] * player.extraShorts[40] / 100;
               addScore(exp);
               GameScreen.showMessage(strings[16] + exp + units[1]);
               break;
            }
            case 2:
               grantReward(stageTable[current][4]);
               break;
            case 3: {
               // Character values 1, 2, 4 and 5 map to flag bytes 5, 6, 7 and 8. A new unlock
               // queues screen 8 and records which screen follows it.
               int unlockFlag = 4 + stageTable[current][4];
               if (stageTable[current][4] > 3) {
                  unlockFlag--;
               }
               if (Progress.getByte1(unlockFlag) == 0) {
                  Progress.setByte1(unlockFlag, 1);
                  GameScreen.showMessage(strings[15] + characters[stageTable[current][4]]);
                  Progress.queueScreen(8);
                  switch (stageTable[current][4]) {
                     case 1:
                        GameScreen.rewardScreen = 5;
                        break;
                     case 2:
                        GameScreen.rewardScreen = 9;
                        break;
                     case 4:
                        GameScreen.rewardScreen = 8;
                        break;
                     case 5:
                        GameScreen.rewardScreen = 7;
                        break;
                     default:
                        break;
                  }
               }
               break;
            }
            default:
               break;
         }
         // Progress int 8 counts stage clears, and setting slot 56 makes the player unable to die
         // for the rest of the stage.
         Progress.setInt1(8, Progress.getInt1(8) + 1);
         player.extraShorts[56] = 1;
      }
   }

   /**
    * Applies a player attack to a layer 2 object. Type 68 shows a hit frame and drops an item 0.2%
    * of the time, or otherwise gold, on every hit. Other objects lose one point of extraShort per
    * hit and show frame 1 at 0, which updateBreakables then resolves.
    */
   private void hitObject(Sprite attacker, short box, Sprite object, boolean holdAttacker, short holdFrames) {
      if (TileMap.checkOverlap(attacker, box, object, 0, false)) {
         if (object.typeId == 68) {
            object.setFrame(1);
            if (chance(2)) {
               spawnPickup(object, (short) 76);
            } else {
               spawnPickup(object, (short) 75);
            }
         } else if (--object.extraShort <= 0) {
            object.setFrame(1);
         }
         short[] vars = attacker.extraShorts;
         // The attacker freezes as on an enemy hit, unless it is already frozen.
         if (holdAttacker && vars[5] <= 0) {
            vars[5] = holdFrames;
         }
         Sprite spark = world.sprites[57].copy();
         short[] center = overlapCenter(attacker, box, object, 0);
         spark.setPosition3D(center[0], center[1], center[2]);
         spark.turn(GfxUtil.randomInt(0, 7));
         world.addLayerSprite(spark.layer, spark);
      }
   }

   /**
    * Moves each sprite in layer 6 and applies its type's hit and lifetime rules. A plain break out
    * of the type switch, or break remove, removes the shot from its layer, while break keep leaves
    * it. Every shot that is not finished is destroyed once more than 32 units outside the view.
    */
   private void updateEnemyShots() {
      for (int k = world.layerSprites[6].length - 1; k >= 0; k--) {
         Sprite shot = world.layerSprites[6][k];
         shot.updatePosition();
         boolean done = false;
         keep: {
            remove: switch (shot.typeId) {
               case 49:
                  // A type 49 shot touched by the player's box 1, the box the player's attack
                  // records use, is knocked up and stopped instead of hitting.
                  if (TileMap.checkOverlap(shot, 0, player, 1, false)) {
                     shot.setFrame(1);
                     shot.deltaZ = 1280;
                     shot.deltaX = 0;
                     break keep;
                  }
                  resolveHit(shot, (short) 0, false, player, (short) 2, (short) 4, (short) 25, (short) 10, (short) 0);
                  break keep;
               case 50:
                  // Type 50 bounces off the top and bottom of the floor band by reversing its Y
                  // speed.
                  if (shot.screenY < GameScreen.minY || shot.screenY > GameScreen.maxY) {
                     shot.setPositionShifted(shot.screenX, shot.screenY < GameScreen.minY ? GameScreen.minY : GameScreen.maxY);
                     shot.deltaY = -shot.deltaY;
                  }
                  switch (shot.sequenceIndex) {
                     case 0: {
                        // Type 50 in sequence 0 is still held and rides the thrower's box 1 point.
                        // If the link has been broken it starts falling in sequence 1.
                        if (shot.children == null) {
                           shot.setFrame(1);
                           break;
                        }
                        Sprite owner = shot.children[0];
                        shot.setPosition3D(owner.screenX + owner.currentShape.getX(1), owner.screenY + owner.currentShape.getY(1), owner.screenZ + owner.currentShape.getZ(1));
                        break;
                     }
                     case 1:
                        // While flying, Z speed drops by 256 per tick. Hard landings keep a
                        // quarter of the speed and bounce: -1000 becomes +250 upward. Soft
                        // landings stop the shot.
                        shot.deltaZ -= 256;
                        if (shot.deltaZ < 0 && shot.screenZ < 0) {
                           shot.setPosition3D(shot.screenX, shot.screenY, 0);
                           if (shot.deltaZ < -896) {
                              shot.deltaX >>= 2;
                              shot.deltaY >>= 2;
                              shot.deltaZ = (short) -(shot.deltaZ >> 2);
                           } else {
                              shot.deltaX = 0;
                              shot.deltaY = 0;
                              shot.deltaZ = 0;
                           }
                        }
                        if (shot.nextFrame()) {
                           shot.setFrame(2);
                        }
                        break;
                     case 2:
                        // Type 50 in sequence 2 hits with type 5 and is destroyed when that
                        // animation ends.
                        resolveHit(shot, (short) 0, false, player, (short) 2, (short) 6, (short) 0, (short) 15, (short) 5);
                        if (shot.nextFrame()) {
                           done = true;
                           GameScreen.destroy(shot, world);
                        }
                        break;
                     default:
                        break;
                  }
                  break keep;
               case 51:
                  resolveHit(shot, (short) 0, false, player, (short) 3, (short) 10, (short) 0, (short) 20, (short) 3);
                  break keep;
               case 53:
                  resolveHit(shot, (short) 0, false, player, (short) 1, (short) 1, (short) 0, (short) 30, (short) 1);
                  // Type 53 is removed when its animation ends, after its last hit check.
                  if (shot.nextFrame()) {
                     break;
                  }
                  break keep;
               case 54:
                  resolveHit(shot, (short) 0, false, player, (short) 3, (short) 6, (short) 0, (short) 20,
                        shot.sequenceIndex == 1 ? (short) 3 : (short) 0);
                  // A falling type 54 lands at ground level and is destroyed when its landing
                  // animation finishes.
                  if (shot.sequenceIndex == 2) {
                     if (shot.screenZ < 0) {
                        shot.setPosition3D(shot.screenX, shot.screenY, 0);
                        shot.deltaZ = 0;
                     }
                     if (shot.screenZ == 0 && shot.nextFrame()) {
                        done = true;
                        GameScreen.destroy(shot, world);
                     }
                  }
                  break keep;
               case 55:
                  // A type 55 trap touched by the player's box 1 jumps to sequence 4 before its
                  // own logic runs.
                  if (shot.sequenceIndex != 4 && TileMap.checkOverlap(player, 1, shot, 0, false)) {
                     shot.setFrame(4);
                  }
                  switch (shot.sequenceIndex) {
                     case 0:
                        if (shot.nextFrame()) {
                           shot.setFrame(1);
                        }
                        break;
                     case 1:
                        // The trap counts its armed time in timer. Touching the player's box 0
                        // snaps it to the player and starts sequence 2. After 80 armed ticks it
                        // ends by itself in sequence 3.
                        shot.timer++;
                        shot.nextFrameLooping();
                        if (TileMap.checkOverlap(shot, 0, player, 0, false)) {
                           shot.setPosition3D(player.screenX, player.screenY, 0);
                           shot.setFrame(2);
                           shot.timer = 0;
                        }
                        if (shot.timer >= 80) {
                           shot.setFrame(3);
                        }
                        break;
                     case 2:
                        // In sequence 2 the trap holds the player in place until its animation
                        // ends.
                        player.setPosition3D(shot.screenX, shot.screenY, 0);
                        if (shot.nextFrame()) {
                           shot.setFrame(4);
                        }
                        break;
                     case 3:
                     case 4:
                        if (shot.nextFrame()) {
                           break remove;
                        }
                        break;
                     default:
                        break;
                  }
                  break keep;
               case 56:
                  if (shot.sequenceIndex == 0) {
                     // A homing shot in sequence 0 is cancelled by the player's box 1. Otherwise
                     // it tries to hit, and a hit ends it.
                     if (TileMap.checkOverlap(shot, 0, player, 1, false)) {
                        shot.setFrame(1);
                     } else {
                        done = resolveHit(shot, (short) 0, false, player, (short) 4, (short) 3, (short) 40, (short) 15, (short) 0);
                        if (shot.children != null) {
                           // steer towards the player, limited by the turn rate
                           int turn = angleBetween(shot.screenX, shot.screenY, player.screenX, player.screenY) - shot.extraShorts[0];
                           // The turn is the shortest way round: heading 170 toward -170 gives
                           // -340, corrected to +20, and is then limited to the turn rate in slot
                           // 2, so with a rate of 7 the heading becomes 177.
                           if (turn > 180) {
                              turn -= 360;
                           } else if (turn < -180) {
                              turn += 360;
                           }
                           shot.extraShorts[0] += GfxUtil.clamp(turn, -shot.extraShorts[2], shot.extraShorts[2]);
                           setVelocityPolar(shot, shot.extraShorts[1], shot.extraShorts[0]);
                        }
                     }
                  } else if (shot.nextFrame()) {
                     done = true;
                  }
                  // A finished homing shot breaks the links on both sides so the thrower is free
                  // again, then is destroyed.
                  if (done) {
                     if (shot.children != null) {
                        shot.children[0].children = null;
                        shot.children = null;
                     }
                     GameScreen.destroy(shot, world);
                  }
                  break keep;
               default:
                  break keep;
            }
            world.removeLayerSprite(shot.layer, shot);
         }
         // A type 54 shot in sequence 2 is spared because it starts above the view.
         if (!done && isOffscreen(shot, 32)) {
            boolean destroy = true;
            switch (shot.typeId) {
               case 49:
               case 51:
               case 53:
                  shot.children = null;
                  break;
               case 54:
                  if (shot.sequenceIndex == 2) {
                     destroy = false;
                     break;
                  }
                  shot.children = null;
                  break;
               case 56:
                  if (shot.children != null) {
                     shot.children[0].children = null;
                     shot.children = null;
                  }
                  break;
               default:
                  break;
            }
            if (destroy) {
               GameScreen.destroy(shot, world);
            }
         }
      }
   }

   /**
    * Animates every sprite in layer 1 and removes those more than 4 units outside the view, except
    * types 5 to 7.
    */
   private void updateEnemies() {
      for (int k = world.layerSprites[1].length - 1; k >= 0; k--) {
         Sprite sprite = world.layerSprites[1][k];
         sprite.nextFrameLooping();
         switch (sprite.typeId) {
            case 5:
            case 6:
            case 7:
               break;
            default:
               if (isOffscreen(sprite, 4)) {
                  world.removeLayerSprite(sprite.layer, sprite);
               }
               break;
         }
      }
   }

   /**
    * Updates layer 2 objects: breaking crates, the timed bonus chest of type 68, and off-screen
    * removal.
    */
   private void updateBreakables() {
      for (int k = world.layerSprites[2].length - 1; k >= 0; k--) {
         Sprite sprite = world.layerSprites[2][k];
         switch (sprite.typeId) {
            case 65:
            case 66:
               if (sprite.sequenceIndex == 1 && sprite.nextFrame()) {
                  // A crate that finishes breaking drops a potion with rowIndex × 10 per-mille
                  // chance, so 5% at rowIndex 5. If that roll fails, or no potion is produced, it
                  // drops gold instead.
                  if (!chance(sprite.rowIndex * 10) || !spawnPickup(sprite, (short) 74)) {
                     spawnPickup(sprite, (short) 75);
                  }
                  world.removeLayerSprite(sprite.layer, sprite);
                  // The crate is also removed from the tile map at its 16-unit cell, so it does
                  // not come back.
                  world.removeObjectAt(sprite.screenX / 16, sprite.screenY / 16);
               }
               break;
            case 68:
               // The chest's hit frame plays once and then returns to frame 0. Its timer runs down
               // every tick whether or not it is hit.
               if (sprite.sequenceIndex == 1 && sprite.nextFrame()) {
                  sprite.setFrame(0);
               }
               sprite.timer--;
               // blink before disappearing
               if (sprite.timer < 30) {
                  // In the last 29 ticks the chest is visible only on odd timer values, so it
                  // blinks.
                  sprite.visible = sprite.timer % 2 != 0;
               }
               // When the chest expires it ends the active bonus.
               if (sprite.timer == 0) {
                  world.removeLayerSprite(sprite.layer, sprite);
                  GameScreen.activeBonus = null;
               }
               break;
            default:
               break;
         }
         if (sprite.typeId != 68 && isOffscreen(sprite, 4)) {
            world.removeLayerSprite(sprite.layer, sprite);
         }
      }
   }

   /**
    * Runs the player-owned attack sprites of layer 4 against every enemy: 77 is the auto-strike,
    * 78 the counter and 79 the orbiting orbs.
    */
   private void updatePlayerAttacks() {
      for (int k = world.layerSprites[4].length - 1; k >= 0; k--) {
         Sprite attack = world.layerSprites[4][k];
         switch (attack.typeId) {
            case 77:
               for (short t = 0; t < world.layerSprites[5].length; t++) {
                  // The auto-strike deals slot 36 damage with high dizzy power and is removed when
                  // its animation ends.
                  resolveHit(attack, (short) 0, false, world.layerSprites[5][t], (short) 4, (short) 1, (short) 60, player.extraShorts[36], (short) 0);
               }
               break;
            case 78:
               for (short t = 0; t < world.layerSprites[5].length; t++) {
                  // The counter deals slot 34 damage as a launching hit type 3.
                  resolveHit(attack, (short) 0, false, world.layerSprites[5][t], (short) 3, (short) 12, (short) 0, player.extraShorts[34], (short) 3);
               }
               break;
            case 79: {
               for (short t = 0; t < world.layerSprites[5].length; t++) {
                  // Each orb deals 100 damage with hit type 5 to every enemy it touches. It also
                  // cancels any homing shot still in sequence 0.
                  resolveHit(attack, (short) 0, false, world.layerSprites[5][t], (short) 1, (short) 1, (short) 0, (short) 100, (short) 5);
               }
               for (short t = 0; t < world.layerSprites[6].length; t++) {
                  Sprite shot = world.layerSprites[6][t];
                  if (shot.typeId == 56 && shot.sequenceIndex == 0) {
                     shot.setFrame(1);
                  }
               }
               short[] vars = player.extraShorts;
               // Only orb 0 advances the shared orbit, by 15 degrees of angle and 7 units of
               // radius per tick, so all nine orbs move together once per tick.
               if (attack.extraShort == 0) {
                  vars[47] += 15;
                  vars[46] += 7;
               }
               // orbit around the player
               attack.setPosition3D(player.screenX - (FixedMath.sin((attack.extraShort + 1) * 40 + vars[47] << 6) * vars[46] >> 6),
                     player.screenY + (FixedMath.cos((attack.extraShort + 1) * 40 + vars[47] << 6) * vars[46] >> 6), attack.screenZ);
               // Orbs first play sequence 0 in place, then rise at Z speed 1024 in sequence 1
               // until they leave the view.
               if (attack.sequenceIndex == 0) {
                  if (attack.nextFrame()) {
                     attack.setFrame(1);
                     attack.deltaZ = 1024;
                  }
                  break;
               }
               attack.nextFrameLooping();
               attack.updatePosition();
               if (isOffscreen(attack, 0)) {
                  world.removeLayerSprite(attack.layer, attack);
               }
               break;
            }
            default:
               break;
         }
         // Every other attack sprite lasts exactly one play of its animation.
         if (attack.typeId != 79 && attack.nextFrame()) {
            world.removeLayerSprite(attack.layer, attack);
         }
      }
   }

   /**
    * Updates layer 9 effects: HUD-pinned labels, the message banner, the staged lightning effect
    * and one-shot sparks. Each effect is removed when its animation ends or when it leaves the
    * view.
    */
   private void updateEffects() {
      for (int k = world.layerSprites[9].length - 1; k >= 0; k--) {
         Sprite effect = world.layerSprites[9][k];
         keep: {
            remove: switch (effect.typeId) {
               case 11: {
                  // The combo label is pinned in map coordinates left of the HUD image, using
                  // point 6 of sprite 8's shape but never above the top of the view.
                  int y = Math.max(world.renderer.toMapY(world.sprites[8].currentShape.getY(6)), world.renderer.scrollY);
                  effect.setPositionShifted(world.renderer.toMapX(screenWidth - GameScreen.hudImage.getWidth() - 38), y);
                  if (effect.nextFrame()) {
                     world.removeLayerSprite(effect.layer, effect);
                  }
                  break keep;
               }
               case 12: {
                  int y = Math.max(world.renderer.toMapY(world.sprites[8].currentShape.getY(6)), world.renderer.scrollY);
                  effect.setPositionShifted(world.renderer.toMapX(screenWidth - 20), y);
                  if (effect.nextFrame()) {
                     world.removeLayerSprite(effect.layer, effect);
                     // The critical label's end clears criticalHit, so the next critical hit shows
                     // a new label.
                     criticalHit = false;
                  }
                  break keep;
               }
               case 13:
                  // The message banner of type 13 stays centred at messageY and loops until op 24
                  // or op 25 removes it.
                  effect.setPosition3D(world.renderer.toMapX(screenWidth >> 1), world.renderer.toMapY(GameScreen.messageY), 0);
                  effect.nextFrameLooping();
                  break keep;
               case 52:
                  if (effect.nextFrame()) {
                     switch (effect.sequenceIndex) {
                        case 0: {
                           effect.setFrame(1);
                           // When sequence 0 ends, type 52 spawns bolt 53 at its point 1 and
                           // passes the link to the thrower on to the bolt. Sequence 2 ends the
                           // effect.
                           Sprite bolt = world.sprites[53].copy();
                           bolt.setPosition3D(effect.screenX + effect.currentShape.getX(1), effect.screenY + effect.currentShape.getY(1), effect.screenZ + effect.currentShape.getZ(1));
                           bolt.children = new Sprite[1];
                           bolt.children[0] = effect.children[0];
                           effect.children = null;
                           world.addLayerSprite(bolt.layer, bolt);
                           break;
                        }
                        case 1:
                           effect.setFrame(2);
                           break;
                        case 2:
                           break remove;
                        default:
                           break;
                     }
                  }
                  break keep;
               case 57:
               case 59:
               case 60:
               case 62:
               case 63:
                  if (effect.nextFrame()) {
                     break;
                  }
                  break keep;
               // Types 58 and 64 also move every tick. The value labels of type 64 rise with the Z
               // speed set in updatePickups.
               case 58:
                  effect.updatePosition();
                  if (effect.nextFrame()) {
                     break;
                  }
                  break keep;
               case 64:
                  effect.updatePosition();
                  if (effect.nextFrame()) {
                     break;
                  }
                  break keep;
               default:
                  break keep;
            }
            world.removeLayerSprite(effect.layer, effect);
         }
         if (isOffscreen(effect, 0)) {
            world.removeLayerSprite(effect.layer, effect);
         }
      }
   }

   /**
    * Updates layer 7: the exit of type 3, and drops that fall, bounce, sparkle, get collected or
    * expire.
    */
   private void updatePickups() {
      for (int k = world.layerSprites[7].length - 1; k >= 0; k--) {
         Sprite item = world.layerSprites[7][k];
         switch (item.typeId) {
            case 3:
               item.nextFrameLooping();
               updateLevelExit(item);
               break;
            default:
               // Drops fall with gravity of 204 per tick.
               item.deltaZ -= 204;
               item.updatePosition();
               if (isOffscreen(item, 0)) {
                  // A drop outside the view is pushed back toward the centre at 568 per tick.
                  item.deltaX = item.screenX < world.renderer.getCenterX() ? 568 : -568;
               }
               // A sparkle appears at a random point on the drop whenever its timer is a multiple
               // of 15.
               if (item.timer % 15 == 0) {
                  Sprite sparkle = world.sprites[63].copy();
                  int left = item.screenX + item.minOffsetX;
                  int top = item.screenY + item.minOffsetY;
                  sparkle.setPosition3D(GfxUtil.randomInt(left, left + item.getBoundsWidth()), GfxUtil.randomInt(top, top + item.getBoundsHeight()), item.screenZ);
                  world.addLayerSprite(sparkle.layer, sparkle);
               }
               if (Sprite.collides(item, 0, player, 0, false)) {
                  // A collected drop is removed first and then applied: collectibles advance the
                  // goal, potions heal or fill the pool, gold is added to extraInts[2] and items
                  // are granted.
                  world.removeLayerSprite(item.layer, item);
                  switch (item.typeId) {
                     case 72:
                     case 73:
                        advanceProgress();
                        break;
                     case 74: {
                        Sprite label = world.sprites[64].copy();
                        int amount;
                        if (item.sequenceIndex == 3) {
                           // The power potion adds up to 200 to the slot 44 pool, but never beyond
                           // 600.
                           amount = Math.min(200, 600 - player.extraShorts[44]);
                           player.extraShorts[44] += amount;
                           label.setFrame(2);
                        } else {
                           amount = Math.min(player.extraShorts[13] * healPercents[item.sequenceIndex] / 10, player.extraShorts[13] - player.extraShort);
                           player.extraShort += amount;
                           label.setFrame(1);
                        }
                        // Each value label starts at the player and rises at Z speed 292 and shows
                        // the amount gained.
                        label.deltaZ = 292;
                        label.setPosition3D(player.screenX, player.screenY, player.screenZ);
                        label.extraShort = (short) amount;
                        world.addLayerSprite(label.layer, label);
                        break;
                     }
                     case 75: {
                        Sprite label = world.sprites[64].copy();
                        label.deltaZ = 292;
                        label.setFrame(3);
                        label.setPosition3D(player.screenX, player.screenY, player.screenZ);
                        label.extraShort = item.extraShort;
                        world.addLayerSprite(label.layer, label);
                        player.extraInts[2] += item.extraShort;
                        break;
                     }
                     case 76:
                        grantReward(item.extraShort);
                        break;
                     default:
                        break;
                  }
               } else {
                  if (item.deltaZ < 0 && item.screenZ < 0) {
                     item.setPosition3D(item.screenX, item.screenY, 0);
                     // On the ground, hard landings bounce at a quarter: -1000 becomes +250.
                     // Softer ones stop the drop.
                     if (item.deltaZ < -896) {
                        item.deltaX >>= 2;
                        item.deltaY >>= 2;
                        item.deltaZ = (short) -(item.deltaZ >> 2);
                     } else {
                        item.deltaX = 0;
                        item.deltaY = 0;
                        item.deltaZ = 0;
                     }
                  }
                  // Only drops with rowIndex 0 expire. Uncollected gold is added to extraInts[3]
                  // when it expires.
                  if (--item.timer <= 0 && item.rowIndex == 0 && item.nextFrame()) {
                     if (item.typeId == 75) {
                        player.extraInts[3] += item.extraShort;
                     }
                     world.removeLayerSprite(item.layer, item);
                  }
               }
               clampToFloor(item);
               break;
         }
      }
   }

   /**
    * Keeps type 14 in layer 10 at the bottom of the view, above bottomImage when there is one, 10
    * units left of centre in sequence 0 and 10 units right in other sequences.
    */
   private void updateNpcs() {
      for (int k = 0; k < world.layerSprites[10].length; k++) {
         Sprite npc = world.layerSprites[10][k];
         switch (npc.typeId) {
            case 14: {
               npc.nextFrameLooping();
               int bottom = world.renderer.scrollY + world.renderer.visibleHeight;
               int y = (GameScreen.bottomImage == null ? bottom : bottom - 6 - GameScreen.bottomImage.getHeight()) + npc.minOffsetY;
               int x;
               if (npc.sequenceIndex == 0) {
                  x = world.renderer.getCenterX() - 10;
               } else {
                  x = world.renderer.getCenterX() + 10;
               }
               npc.setPosition3D(x, y, 0);
               break;
            }
            default:
               break;
         }
      }
   }

   /**
    * Adds one of an item to its Progress count slot 6 + id, capped at 99, and shows the item's
    * name from text entry 2. The last line of that entry is used as the message ending.
    */
   private static void grantReward(short item) {
      int slot = 6 + item;
      int count = Progress.getShort1(slot) + 1;
      Progress.setShort1(slot, count > 99 ? 99 : count);
      // The static strings are read before the pak is opened, so the prefix does not depend on the
      // pak being open.
      String prefix = strings[16];
      GfxUtil.loadPak("/playString.pak");
      String[] names = GfxUtil.splitText(GfxUtil.loadText(2), '\n');
      String message = prefix + names[item] + names[names.length - 1];
      GfxUtil.closePak();
      GameScreen.showMessage(message);
   }

   /**
    * Decides whether an area's exit is open. With the quota done it always is. Otherwise rule 0
    * needs slot 53 kills at the threshold, rule 1 needs slot 54 kills at the threshold, and any
    * other rule keeps the exit closed until the quota is done. For example, {0, 30} stays locked
    * at 29 kills.
    */
   public static boolean canUnlock(short area, Sprite sprite) {
      if (GameScreen.stageQuotas[area] > 0 && (unlockRules[area][0] != 0 || sprite.extraShorts[53] < unlockRules[area][1])
            && (unlockRules[area][0] != 1 || sprite.extraShorts[54] < unlockRules[area][1])) {
         return false;
      }
      return true;
   }

   private void updateLevelExit(Sprite exit) {
      short current;
      // The exit follows the player's current area in slot 55.
      if (canUnlock(current = player.extraShorts[55], player)) {
         // Notices are shown once per warning cycle, and never in the last area. The first part
         // depends on whether a quota remains or the view has no enemies left, and the last notice
         // is always shown.
         if (!warningShown && current < GameScreen.stages.length - 1) {
            if (GameScreen.stageQuotas[current] > 0) {
               GameScreen.showNotice(strings[2] + strings[18] + strings[4] + strings[17]);
            } else if (world.layerSprites[5].length == 0) {
               GameScreen.showNotice(strings[2] + strings[19] + strings[3] + strings[7]);
            }
            GameScreen.showNotice(strings[28] + strings[7]);
            warningShown = true;
         }
         // The timer only runs while the exit is open, so the notices can repeat about every 500
         // ticks.
         if (warningShown && ++this.warningTimer > 500) {
            this.warningTimer = 0;
            warningShown = false;
         }
         // An open exit becomes visible once it is inside the view. A locked one is hidden every
         // tick.
         if (!isOffscreen(exit, 0)) {
            exit.visible = true;
         }
      } else {
         exit.visible = false;
      }
      // the exit stays hidden while the boss is alive
      if (exit.visible) {
         for (int k = 0; k < world.layerSprites[5].length; k++) {
            if (world.layerSprites[5][k].typeId == 48) {
               exit.visible = false;
            }
         }
      }
   }

   /**
    * True unless the sprite's bounds overlap the view grown by margin on every side. A negative
    * margin shrinks the view, so -width counts a sprite as gone unless it is at least that far
    * inside. Any height above visibleHeight also counts as off screen.
    */
   private boolean isOffscreen(Sprite sprite, int margin) {
      if (sprite.screenX + sprite.minOffsetX + sprite.getBoundsWidth() >= world.renderer.scrollX - margin && sprite.screenX + sprite.minOffsetX <= world.renderer.scrollX + world.renderer.visibleWidth + margin
            && sprite.screenY + sprite.minOffsetY + sprite.getBoundsHeight() >= world.renderer.scrollY - margin && sprite.screenY + sprite.minOffsetY <= world.renderer.scrollY + world.renderer.visibleHeight + margin && sprite.screenZ <= world.renderer.visibleHeight) {
         return false;
      }
      return true;
   }

   // middle of the overlap of two hit boxes
   private static short[] overlapCenter(Sprite first, int firstBox, Sprite second, int secondBox) {
      // Returns the centre of the overlap on each axis. getSlot supplies each box's depth along Z.
      // For X ranges 10 to 30 and 20 to 40 the centre is (20 + 30) / 2 = 25.
      short[] center = new short[3];
      int left1 = first.screenX + first.currentShape.getX(firstBox);
      int right1 = left1 + first.currentShape.getWidth(firstBox);
      int left2 = second.screenX + second.currentShape.getX(secondBox);
      int right2 = left2 + second.currentShape.getWidth(secondBox);
      int top1 = first.screenY + first.currentShape.getY(firstBox);
      int bottom1 = top1 + first.currentShape.getHeight(firstBox);
      int top2 = second.screenY + second.currentShape.getY(secondBox);
      int bottom2 = top2 + second.currentShape.getHeight(secondBox);
      int near1 = first.screenZ + first.currentShape.getZ(firstBox);
      int far1 = near1 + first.currentShape.getSlot(firstBox);
      int near2 = second.screenZ + second.currentShape.getZ(secondBox);
      int far2 = near2 + second.currentShape.getSlot(secondBox);
      center[0] = (short) (Math.max(left1, left2) + Math.min(right1, right2) >> 1);
      center[1] = (short) (Math.max(top1, top2) + Math.min(bottom1, bottom2) >> 1);
      center[2] = (short) (Math.max(near1, near2) + Math.min(far1, far2) >> 1);
      return center;
   }

   /**
    * Returns the heading from the first point to the second in degrees, the unit used by
    * setVelocityAngle. FixedMath.atan2's result is shifted down 6 bits. Points straight below
    * return 90 and straight above -90, and equal points return 0.
    */
   private static short angleBetween(int x1, int y1, int x2, int y2) {
      if (x2 - x1 != 0) {
         return (short) (FixedMath.atan2(y2 - y1, x2 - x1) >> 6);
      }
      if (y1 < y2) {
         return 90;
      }
      if (y1 > y2) {
         return -90;
      }
      return 0;
   }

   private static void setVelocityAngle(Sprite sprite, int speed, short angle) {
      // Degrees are shifted up 6 bits into FixedMath's angle format. The velocity goes into slots
      // 6 and 7, which op 13 in the enemy script turns into movement.
      int fixedAngle = angle << 6;
      sprite.extraShorts[6] = (short) (FixedMath.cos(fixedAngle) * speed);
      sprite.extraShorts[7] = (short) (FixedMath.sin(fixedAngle) * speed);
      // Idle sequences 0 and 1 are switched to sequence 2 from frame 0 when movement starts.
      if (sprite.sequenceIndex == 0 || sprite.sequenceIndex == 1) {
         sprite.extraShorts[0] = 2;
         sprite.extraShorts[1] = 0;
      }
   }

   /**
    * Writes the velocity directly into deltaX and deltaY instead of the script slots. Homing shots
    * use this because they have no movement op.
    */
   private static void setVelocityPolar(Sprite sprite, int speed, short angle) {
      int fixedAngle = angle << 6;
      sprite.deltaX = (short) (FixedMath.cos(fixedAngle) * speed);
      sprite.deltaY = (short) (FixedMath.sin(fixedAngle) * speed);
   }

   // true with a probability of permille/1000
   public static boolean chance(int permille) {
      // 0 or less is never true and 1000 or more is always true. 200 holds when a draw from 0 to
      // 1000 is at most 200, about one time in five.
      if (permille <= 0) {
         return false;
      }
      if (permille >= 1000) {
         return true;
      }
      if (permille >= GfxUtil.randomInt(0, 1000)) {
         return true;
      }
      return false;
   }

   /**
    * Creates a shadow from template 2 under the owner and links the two both ways through partner.
    */
   private void attachShadow(Sprite owner, short frame) {
      Sprite shadow = world.sprites[2].copy();
      shadow.setFrame(frame);
      shadow.setPositionShifted(owner.screenX, owner.screenY);
      shadow.partner = owner;
      owner.partner = shadow;
      world.addLayerSprite(shadow.layer, shadow);
   }
}
