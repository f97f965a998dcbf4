package app.audiopanel;

/** Four reusable PlayerParams handed out in turn (AudioEngine.getPlayerParams). */
public class PlayerParamsPool {
    public int cursor;
    public final PlayerParams[] items = new PlayerParams[4];
}
