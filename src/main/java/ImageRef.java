import javax.microedition.lcdui.Command;

/**
 * A soft-key command. Besides the usual Command data it carries the host action it runs when
 * chosen: -1 and -128 mean none, so the command is handled by identity instead.
 */
public class ImageRef extends Command
{
    public int action;

    public ImageRef(String label, int commandType, int priority, int action)
    {
        super(label, commandType, priority);
        this.action = action;
    }
}
