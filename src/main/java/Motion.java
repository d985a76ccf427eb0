/**
 * The brain of an actor that the player does not control: Actor.update calls advance() each frame
 * for every actor but the controlled one.
 */
public class Motion {
    public int remaining;
    public int elapsed;
    public byte mode;
    public Actor actor;

    public void register(Actor actor) {
        this.actor = actor;
        clear();
    }

    public void clear() {
        mode = 0;
        remaining = 0;
        elapsed = 0;
    }

    public void setMode(byte mode) {
        this.mode = mode;
        elapsed = 0;
    }

    public void advance() {
        elapsed++;
    }
}
