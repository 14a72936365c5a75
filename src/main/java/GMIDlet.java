import javax.microedition.midlet.MIDlet;

public class GMIDlet extends MIDlet
{
    public static GMIDlet instance;

	public GMIDlet()
	{
        // Assigned before the canvas is built, so instance is already set while BoardCanvas is
        // constructed.
        instance = this;
        new BoardCanvas();
    }

	public final void startApp()
	{

	}

	public final void pauseApp() { }

	public final void destroyApp(boolean unconditional) { }

	public static final void exitApp()
	{
		instance.notifyDestroyed();
        instance = null;
 	}
}
