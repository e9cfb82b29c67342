// Stand-in for the Proce55ing alpha engine's BFont: holds the JDK's monospaced face instead of a
// .vlw bitmap font.
import java.awt.Font;

public class BFont
{
	Font font=new Font(Font.MONOSPACED,Font.PLAIN,12);
}
