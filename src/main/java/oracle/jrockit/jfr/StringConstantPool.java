package oracle.jrockit.jfr;

import java.nio.ByteBuffer;

/**
 * A pool of strings that the engine writes with each chunk, referred to by its index.
 */
public class StringConstantPool {
    private final int index;
    private final ByteBuffer data;
    private final boolean emptyOnRotation;

    public StringConstantPool(int index, ByteBuffer data, boolean emptyOnRotation) {
        this.index = index;
        this.data = data;
        this.emptyOnRotation = emptyOnRotation;
    }

    /**
     * Returns the buffer itself, so every caller shares its position and limit.
     */
    public ByteBuffer getConstantData() {
        return data;
    }

    /**
     * Other records refer to this pool by this number.
     */
    public int getConstantIndex() {
        return index;
    }

    /** True when the pool starts empty in each new chunk. */
    public boolean emptyOnRotation() {
        return emptyOnRotation;
    }
}
