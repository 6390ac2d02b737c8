/**
 * Receives an int event code through one abstract onEvent method.
 */
public interface Callback
{

    public abstract void onEvent(int event);
}
