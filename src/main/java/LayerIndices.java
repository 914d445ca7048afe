/**
 * Two consecutive byte constants, the first derived from GameScreen2.stageTable's length.
 */
public interface LayerIndices {
 public static final byte BASE_INDEX = (byte) (77 + GameScreen2.stageTable.length - 1); 
 public static final byte NEXT_INDEX = (byte) (LayerIndices.BASE_INDEX + 1);
}
