// Stand-in for the Proce55ing alpha engine's BApplet: draws with Java2D into images shown in a
// Swing window, runs the sketch's loop() on a timer, keeps the mouse state and, having no audio
// device, only records what is asked of each BSound.
import java.awt.*;
import java.awt.event.*;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import javax.swing.*;

public class BApplet
{
	public static final float TWO_PI=(float)(Math.PI*2);
	public int width,height,mouseX,mouseY,pmouseX,pmouseY;
	public boolean mousePressed;
	int fps=60;
	Component view;	// the window's drawing area; null when headless
	// Java2D has no depth buffer: what lies below depth 0, at 0 and above it goes into layers 0, 1
	// and 2, laid over each other in that order when the frame is shown.
	BufferedImage[] layers=new BufferedImage[3];
	Graphics2D[] layerG=new Graphics2D[3];
	Color fillColor=Color.white,strokeColor=Color.black;
	boolean stroking=true;
	float eye,tx,ty,tz;
	ArrayDeque<float[]> pushed=new ArrayDeque<float[]>();
	BFont textFont;
	int textMode;
	Path2D.Float shape;
	int shapeVertices;
	float shapeDepth;

	void setup(){}
	void loop(){}

	void size(int w,int h)
	{
		width=w; height=h;
		eye=(float)(h/2/Math.tan(Math.PI/6));
		for (int i=0;i<layers.length;i++)
		{
			layers[i]=new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
			layerG[i]=layers[i].createGraphics();
		}
	}
	void framerate(int f){fps=f;}
	void smooth()
	{
		for (Graphics2D g:layerG) g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
	}
	void cursor(){if (view!=null) view.setCursor(Cursor.getDefaultCursor());}
	void noCursor()
	{
		if (view!=null) view.setCursor(Toolkit.getDefaultToolkit().createCustomCursor(new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB),new Point(),"none"));
	}

	//---- drawing
	void background(int r,int g,int b)
	{
		for (Graphics2D l:layerG)
		{
			l.setBackground(l==layerG[0] ? new Color(r,g,b) : new Color(0,true));
			l.clearRect(0,0,width,height);
		}
	}
	void fill(int r,int g,int b){fillColor=new Color(r,g,b);}
	void fill(int r,int g,int b,int a){fillColor=new Color(r,g,b,a);}
	void stroke(int r,int g,int b){strokeColor=new Color(r,g,b);stroking=true;}
	void noStroke(){stroking=false;}
	void strokeWeight(int w)
	{
		for (Graphics2D g:layerG) g.setStroke(new BasicStroke(w));
	}
	void push(){pushed.push(new float[]{tx,ty,tz});}
	void pop(){float[] t=pushed.pop();tx=t[0];ty=t[1];tz=t[2];}
	void translate(int x,int y,int z){tx+=x;ty+=y;tz+=z;}
	// Perspective toward the window centre: how much a point at depth z (translation added) is scaled
	float scale(float z){return eye/(eye-z-tz);}
	float screenX(float x,float f){return width/2f+(x+tx-width/2f)*f;}
	float screenY(float y,float f){return height/2f+(y+ty-height/2f)*f;}
	Graphics2D layer(float depth){return layerG[(int)Math.signum(depth+tz)+1];}
	void draw(Shape s,float depth)
	{
		Graphics2D g=layer(depth);
		g.setColor(fillColor);
		g.fill(s);
		if (!stroking) return;
		g.setColor(strokeColor);
		g.draw(s);
	}
	// Only quads (kind 128), the kind EsCave draws: every four vertices make one
	void beginShape(int kind){shapeVertices=0;}
	void vertex(float x,float y){vertex(x,y,0);}
	void vertex(float x,float y,float z)
	{
		float f=scale(z);
		if (shapeVertices==0)
		{
			shape=new Path2D.Float();
			shape.moveTo(screenX(x,f),screenY(y,f));
			shapeDepth=z;
		}
		else shape.lineTo(screenX(x,f),screenY(y,f));
		shapeDepth=Math.min(shapeDepth,z);
		if (++shapeVertices<4) return;
		shape.closePath();
		draw(shape,shapeDepth);
		shapeVertices=0;
	}
	void endShape(){shapeVertices=0;}
	void rect(int x,int y,int w,int h)
	{
		float f=scale(0);
		draw(new Rectangle.Float(screenX(x,f),screenY(y,f),w*f,h*f),0);
	}
	// Only the mode EsCave sets, 3: x,y is the centre and w,h the diameters
	void ellipseMode(int mode){}
	void ellipse(float x,float y,float w,float h)
	{
		float f=scale(0);
		draw(new java.awt.geom.Ellipse2D.Float(screenX(x,f)-w*f/2,screenY(y,f)-h*f/2,w*f,h*f),0);
	}
	/**
	 * The name is ignored, and every call gives the same 12-point monospaced font, whereas
	 * Processing loads the named font file.
	 */
	BFont loadFont(String name){return new BFont();}
	void textFont(BFont f){textFont=f;}
	void textSize(int s){textFont.font=textFont.font.deriveFont((float)s);}
	// 2 centres the text on x, 4 ends it at x, anything else starts it there; y is the baseline
	void textMode(int m){textMode=m;}
	void text(int n,int x,int y){text(String.valueOf(n),x,y);}
	void text(String s,int x,int y)
	{
		float f=scale(0);
		Graphics2D g=layer(0);
		g.setFont(textFont.font.deriveFont(textFont.font.getSize2D()*f));
		g.setColor(fillColor);
		float w=g.getFontMetrics().stringWidth(s);
		g.drawString(s,screenX(x,f)-(textMode==2 ? w/2 : textMode==4 ? w : 0),screenY(y,f));
	}

	//---- sound
	BSound loadSound(String name){return new BSound();}
	void play(BSound s){s.playing=true;s.looping=false;}
	void repeat(BSound s){s.playing=true;s.looping=true;}
	void stop(BSound s){s.playing=false;s.position=0;}
	void jump(BSound s,float seconds){s.position=seconds;}
	void volume(BSound s,float v){s.volume=v;}
	void speed(BSound s,float r){s.rate=r;}

	//---- math
	float random(float hi){return (float)(Math.random()*hi);}
	float random(float lo,float hi){return lo+random(hi-lo);}
	float sin(float a){return (float)Math.sin(a);}
	float cos(float a){return (float)Math.cos(a);}
	float atan2(float y,float x){return (float)Math.atan2(y,x);}
	float dist(float x1,float y1,float x2,float y2){return (float)Math.hypot(x2-x1,y2-y1);}

	// Starts the sketch named by args[0] in a window and runs its loop() framerate times a second
	public static void main(String[] args) throws Exception
	{
		BApplet a=(BApplet)Class.forName(args[0]).getDeclaredConstructor().newInstance();
		JPanel view=new JPanel()
		{
			protected void paintComponent(Graphics g){for (Image l:a.layers) g.drawImage(l,0,0,null);}
		};
		a.view=view;
		a.setup();
		view.setPreferredSize(new Dimension(a.width,a.height));
		MouseAdapter mouse=new MouseAdapter()
		{
			public void mouseMoved(MouseEvent e){a.mouseX=e.getX();a.mouseY=e.getY();}
			public void mouseDragged(MouseEvent e){mouseMoved(e);}
			public void mousePressed(MouseEvent e){a.mousePressed=true;}
			public void mouseReleased(MouseEvent e){a.mousePressed=false;}
		};
		view.addMouseListener(mouse);
		view.addMouseMotionListener(mouse);
		JFrame frame=new JFrame(args[0]);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(view);
		frame.setResizable(false);
		frame.pack();
		frame.setVisible(true);
		new Timer(1000/a.fps,e->
		{
			a.loop();
			a.pmouseX=a.mouseX; a.pmouseY=a.mouseY;
			view.repaint();
		}).start();
	}
}
