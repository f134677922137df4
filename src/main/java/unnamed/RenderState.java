/*
 * Pairs a TileRenderer with an integer state that starts at -1 and returns to -1 on reset. clone
 * and copyTo carry only the state, so a clone keeps the same renderer reference.
 */
package unnamed;

public class RenderState {
    private int state;
    private TileRenderer renderer;

    public RenderState(TileRenderer renderer) {
        this.renderer = renderer;
        this.state = -1;
    }

    public int getState() {
        return this.state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public TileRenderer getRenderer() {
        return this.renderer;
    }

    public void reset() {
        this.state = -1;
    }

    @Override
    protected Object clone() {
        RenderState copy = new RenderState(this.renderer);
        copyTo(copy);
        return copy;
    }

    /**
     * The target keeps its own renderer; only the state value is overwritten.
     */
    public void copyTo(RenderState target) {
        target.state = this.state;
    }

}
