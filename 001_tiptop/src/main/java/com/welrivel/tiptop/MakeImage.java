/*
 * Renders a list of approval nodes into one PNG grid. parse splits the input on '|' into
 * ApprovalNode objects and prefixes each signature path with imageDirPath, so setImageDirPath must
 * be called before parse. processImages then sizes a white canvas and draws one 120x60 tile per
 * node. Each tile holds the title, then the scaled signature image or the name in bold, and
 * optionally an agent mark and the time. Tiles run left to right and wrap after nodesPerRow, and
 * the canvas is written to outputImageFile. Font, size, agent-string and limit setters take effect
 * only if called before processImages.
 */
package com.welrivel.tiptop;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Description:
 * Generate a png image based on [image dir] & input String.
 *
 */

public class MakeImage {

	/**
	 * Status codes. processImages returns one of them at a time, and MakeImageMain passes them to
	 * System.exit.
	 */
	public static final int NOERROR=0x00;
	public static final int ARGS_NULL=0x01;
	public static final int UNSUPPORTED_IMAGE_FILETYPE=0x02;
	public static final int STDIN_FORMAT_ERROR=0x04;
	public static final int PROCESS_IMAGE_ERROR=0x08;
	public static final int OUTPUT_IMAGE_ERROR=0x10;

	/**
	 * Pixel sizes: a tile is 120x60 and a signature area is 80x40, separated by 2-pixel gaps.
	 */
	public static final int GAP=2;
	public static final int SIGN_IMG_WIDTH=80;
	public static final int SIGN_IMG_HEIGHT=40;
	public static final int FLD_WIDTH = 120;
	public static final int FLD_HEIGHT = 60;

    public static final int AGENT_YPOS=40;
	public static final String DEFAULT_AGENT_STRING="(代)";
	public static final int DEF_TIME_FONT_SIZE=10;
    public static final int DEFAULT_FONT_SIZE=14;
	public static final String DEFAULT_FONT="WenQuanYi Zen Hei";

	public boolean DisplayTime=false;
	public int TimeFontSize=DEF_TIME_FONT_SIZE;
	private ApprovalNode[] nodes=null;
	private String outputImageFile=null;
 	private int outputImageWidth=0;
    private int outputImageHeight=0;
    /**
     * Font size of the title line. It also sets the row height and canvas height, and defaults to
     * 13.
     */
    private int fontSize=DEFAULT_FONT_SIZE-1;
	private int nodesPerRow=6;
	private BufferedImage outputImage=null;
	/**
	 * Nodes past this count are neither drawn nor counted in the canvas height.
	 */
	private int maxNodes=12;
	private boolean maintainRatio=true; // keep the aspect ratio same as original
	private String imageDirPath=null;
	private String imageOutputDirPath=null;
	private boolean useDatabase = false;
	private int signedFontSize = DEFAULT_FONT_SIZE;
	private String signedFontName = null;
	private String AgentString=null;
	private int agentFontSize=DEFAULT_FONT_SIZE-1;


	// Constructor
	public MakeImage()
	{
		// The width is fixed here for six tiles: 120*6 + 2*7 = 734. setNodesPerRow does not
		// recompute it later.
		outputImageWidth=FLD_WIDTH*nodesPerRow+GAP*(nodesPerRow+1);
	}

	public ApprovalNode[] getNodes()
	{
		return nodes;
	}

	public String getOutputImageFile()
	{
		return outputImageFile;
	}

	public void setOutputImageFile(String value)
	{
		outputImageFile=value;
	}

	/**
	 * Null input leaves nodes as it was. Non-blank parts are counted first so the array has no
	 * empty slots; for "a;b;c| |d;e;f" two nodes are made. Each part is trimmed before parsing,
	 * and each signature path gets the current image directory prefixed.
	 */
	public void parse(String src)
	{


		if (src == null)
			return;

		String[] parts = src.split("\\|");

		int nodePos=0;
		ApprovalNode node=null;

		if (parts != null)
		{
			int count=0;
			for (String part:parts)
			{
				if (part != null && !part.trim().equals(""))
					count++;
			}

			nodes=new ApprovalNode[count];
			for (String part:parts)
			{
				if (part != null && !part.trim().equals(""))
				{
					node=ApprovalNode.parse(part.trim());
					node.setSignedImagePath(getImageDirPath());
					nodes[nodePos]=node;
					nodePos++;
				}
			}
		}

	}

	private Graphics2D initOutputImage()
	{
		// One row for every nodesPerRow of the drawn nodes. With fontSize 13, one row is
		// 13+2+40+2 = 57 pixels and two rows are 57*2+2 = 116.
		int rows=(Math.min(nodes.length, getMaxNodes())+nodesPerRow-1)/nodesPerRow;
		// With maxNodes set to 0, rows is 0 and the height is -2, so the BufferedImage constructor
		// throws and processImages reports PROCESS_IMAGE_ERROR.
		outputImageHeight=(fontSize+GAP+SIGN_IMG_HEIGHT+GAP)*rows+GAP*(rows-1);
		outputImage=new BufferedImage(outputImageWidth, outputImageHeight, BufferedImage.TYPE_INT_ARGB_PRE);
		Graphics2D g2d = outputImage.createGraphics();
		RenderingHints rh = new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);
		rh.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHints(rh);
	 	g2d.setColor(Color.WHITE);
	 	g2d.setBackground(Color.WHITE);
	 	g2d.fillRect(0, 0, outputImageWidth, outputImageHeight);
		return g2d;
	}

	/**
	 * Draws one opaque tile. With defaults (fontSize 13, signed font 14), the title baseline is
	 * y=15, the signature image starts at y=17, the fallback name is drawn at x=16 with baseline
	 * 31, and the time baseline is 50. The agent mark sits at x=80, just right of the signature
	 * area, and is drawn only when an image was loaded. A node with no title, or a null name or
	 * time when it is drawn, throws NullPointerException, which processImages turns into
	 * PROCESS_IMAGE_ERROR.
	 */
	private BufferedImage makeNodeImage(final ApprovalNode node)
	{
		BufferedImage img = null;
		if (node != null)
		{
			img = new BufferedImage(FLD_WIDTH, FLD_HEIGHT, BufferedImage.TYPE_INT_ARGB_PRE);
		 	Graphics2D g2d = img.createGraphics();
		 	RenderingHints rh = new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);
		 	rh.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		 	g2d.setRenderingHints(rh);
		 	g2d.setColor(Color.WHITE);
		 	g2d.setBackground(Color.WHITE);
		 	g2d.fillRect(0, 0, img.getWidth(), img.getHeight());

		 	if (!node.getUserTitle().isEmpty())
		 	{
			 	g2d.setColor(Color.BLACK);
				g2d.setFont(new Font(getSignedFontName(), Font.PLAIN, fontSize));
				g2d.drawString(node.getUserTitle(), GAP, GAP + fontSize);
		 	}

		 	// The existence check lets a missing file fall back to text. loadImage can still
		 	// return null for an unreadable or unrecognized file, and that case also falls back to
		 	// text.
		 	BufferedImage signImg = node.isValidSignedImage() ? loadImage(node.getSignedImage()) : null;
		 	if (signImg == null)
		 	{
			 	g2d.setColor(Color.BLACK);
			 	g2d.setFont(new Font(getSignedFontName(), Font.BOLD, getSignedFontSize()));
			 	g2d.drawString(node.getUserName(), GAP+getSignedFontSize(), GAP*2+fontSize+getSignedFontSize());
		 	}
		 	else
		 	{
		 		g2d.drawImage(signImg, GAP, GAP*2+fontSize, null);
				if (node.getAgentFlag())
				{
					g2d.setFont(new Font(getSignedFontName(), Font.BOLD, agentFontSize));
					g2d.setColor(Color.BLACK);
					g2d.drawString(AgentString, SIGN_IMG_WIDTH, AGENT_YPOS);
				}
		 	}

		 	if (DisplayTime)
		 	{
		 		g2d.setFont(new Font(getSignedFontName(), Font.PLAIN, TimeFontSize));
			 	g2d.setColor(Color.BLACK);
			 	g2d.drawString(node.getSignedTime(), GAP+getSignedFontSize(), GAP*5+fontSize*2+getSignedFontSize());
		 	}
		}
		return img;
	}

	/**
	 * No nodes returns STDIN_FORMAT_ERROR without writing. Any exception while drawing gives
	 * PROCESS_IMAGE_ERROR and skips the write, and a failed write gives OUTPUT_IMAGE_ERROR.
	 */
	public int processImages()
	{
		int code=NOERROR;
		try
		{
			if (nodes == null || nodes.length == 0)
				return STDIN_FORMAT_ERROR;

   			Graphics2D g2d = initOutputImage();
			BufferedImage img = null;
			int count = -1;

			if (nodes.length <= getMaxNodes())
				count = nodes.length;
			else
				count = getMaxNodes();
			int posX=0;
			int posY=0;
			for (int i = 0; i < count; i++)
			{
				if (nodes[i] != null)
				{
					img=makeNodeImage(nodes[i]);
					g2d.drawImage(img, posX, posY, null);
					posX +=(FLD_WIDTH + GAP);

					// Wraps after every nodesPerRow-th index. With six per row and fontSize 13,
					// index 6 starts the second row at x=0, y=57.
					if ((i % nodesPerRow) == (nodesPerRow-1)) {
						posX = 0;
						posY += fontSize + GAP + SIGN_IMG_HEIGHT + GAP;
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace(System.err);
			code=PROCESS_IMAGE_ERROR;
		}

		try
		{
			if (code == NOERROR) {
	  		ImageIO.write(outputImage, "png", new File(outputImageFile));
			}
  	}
		catch (IOException ex)
		{
			ex.printStackTrace(System.err);
			code=OUTPUT_IMAGE_ERROR;
		}

		return code;
	}

	/**
	 * Returns null when the path is not a readable regular file or reading fails. It also returns
	 * null when ImageIO.read finds no reader and returns null, because resetImage passes null
	 * through.
	 */
	public BufferedImage loadImage(String filePath)
	{
		BufferedImage img = null;

		try
		{
			File f = new File(filePath);
			if (f.canRead() && f.isFile())
			{
				img = ImageIO.read(f);
				img = resetImage(img);
			}
		}
		catch (IOException ex)
		{
			img = null;
		}

		return img;
	}

	/**
	 * Scales the image into the 80x40 signature area. For a 100x100 image the factors start at 0.8
	 * and 0.4; keeping the ratio makes both 0.8, then the height check sees 80 > 40 and sets both
	 * to 0.4, giving 40x40 via reduce. For a 40x10 image both factors become 2.0, so resize
	 * produces 80x20 on an 80x40 white canvas.
	 */
	public BufferedImage resetImage(BufferedImage origImg)
	{
		BufferedImage resImg = null;
		if (origImg != null)
		{
			int origImgWidth = origImg.getWidth();
			int origImgHeight = origImg.getHeight();
			double xscale = (double) SIGN_IMG_WIDTH / origImgWidth;
			double yscale = (double) SIGN_IMG_HEIGHT / origImgHeight;

			if (isMaintainRatio())
			{
				if (origImgWidth >= origImgHeight)
					yscale = xscale;
				else
					xscale = yscale;
			}

			if (isMaintainRatio())
			{
				if (xscale * origImgWidth > SIGN_IMG_WIDTH)
				{
					xscale = (double) SIGN_IMG_WIDTH / origImgWidth;
					yscale = (double) SIGN_IMG_WIDTH / origImgWidth;
				}

				if (yscale * origImgHeight > SIGN_IMG_HEIGHT)
				{
					xscale = (double) SIGN_IMG_HEIGHT / origImgHeight;
					yscale = (double) SIGN_IMG_HEIGHT / origImgHeight;
				}


			}

			// Both axes take the smaller factor, so the result keeps its aspect ratio and fits
			// inside 80x40 whether or not maintainRatio is set.
			if (xscale > yscale)
				xscale = yscale;
			else
				yscale = xscale;



			// Enlarged images come back padded to a fixed 80x40, while reduced ones come back at
			// exactly the scaled size.
			if (xscale > 1.0 || yscale > 1.0)
			{
				resImg = resize(origImg, xscale, yscale);
			}
			else
			{
				resImg = reduce(origImg, xscale, yscale);
			}
		}
		return resImg;
	}

	/**
	 * Scales with bilinear interpolation into an ARGB image of the truncated size. It then copies
	 * that image to the top left of an opaque white 80x40 canvas.
	 */
	public BufferedImage resize(BufferedImage original, double xscale, double yscale)
	{
	  AffineTransform affineTransform = new AffineTransform();
	  affineTransform.scale(xscale, yscale);
	  RenderingHints hints = new RenderingHints(RenderingHints.KEY_INTERPOLATION,
	   	 RenderingHints.VALUE_INTERPOLATION_BILINEAR);

	  AffineTransformOp affineTransformOp = new AffineTransformOp(affineTransform, hints);

	  int newWidth = (int) (original.getWidth()*xscale);
	  int newHeight = (int) (original.getHeight()*yscale);

		BufferedImage newImage = new BufferedImage(newWidth,
			 newHeight, BufferedImage.TYPE_INT_ARGB);

		BufferedImage scaledImage = affineTransformOp.filter(original, newImage);

	  BufferedImage resultImage = new BufferedImage(SIGN_IMG_WIDTH, SIGN_IMG_HEIGHT,
			 BufferedImage.TYPE_INT_ARGB);
		// create a Graphics2D
		Graphics2D g2d = resultImage.createGraphics();
		// set the color to white
		g2d.setColor(Color.WHITE);
		g2d.setBackground(Color.WHITE);
		// fill the rect
		g2d.fillRect(0,0,SIGN_IMG_WIDTH, SIGN_IMG_HEIGHT);
		// draw the image to the white rect
		g2d.drawImage(scaledImage,0,0 ,null);
		return  resultImage;
	}

	/**
	 * Sizes are truncated. An 800x5 image scales by 0.1 to a height of 0, and scaling then fails
	 * with IllegalArgumentException. The result has no alpha channel: transparent parts come out
	 * white.
	 */
	public BufferedImage reduce(BufferedImage original, double ratio_w, double ratio_h)
	{
    	int w = (int) (original.getWidth()*ratio_w);
     	int h = (int) (original.getHeight()*ratio_h);
		Image rescaled = original.getScaledInstance(w,  h,
			 Image.SCALE_AREA_AVERAGING);
		BufferedImage result = new BufferedImage(w, h,
			 BufferedImage.TYPE_INT_RGB);
		Graphics2D g = result.createGraphics();
		// The white background colour fills any transparent pixels of the scaled image.
		g.drawImage(rescaled, 0, 0, Color.WHITE, null);
		g.dispose();
		return result;
	}

	public int getAgentFontSize() {
		return agentFontSize;
	}

	public void setAgentFontSize(int agentFontSize) {
		this.agentFontSize = agentFontSize;
	}



	public int getFontSize()
	{
		return fontSize;
	}

	public void setFontSize(int val)
	{
		fontSize=val;
	}

	public int getNodesPerRow()
	{
		return nodesPerRow;
	}

	/**
	 * Rows wrap at the new count, but outputImageWidth keeps the value set in the constructor.
	 * Zero makes initOutputImage divide by zero, which is reported as PROCESS_IMAGE_ERROR.
	 */
	public void setNodesPerRow(int val)
	{
		nodesPerRow=val;
	}


	public void setAgentString(String val)
	{
		AgentString=val;
	}

	public String getAgentString()
	{
		return AgentString;
	}



	public int getMaxNodes() {
		return maxNodes;
	}

	public void setMaxNodes(int maxNodes) {
		this.maxNodes = maxNodes;
	}

	public boolean isMaintainRatio() {
		return maintainRatio;
	}

	public void setMaintainRatio(boolean maintainRatio) {
		this.maintainRatio = maintainRatio;
	}


	public String getImageDirPath() {
		return imageDirPath;
	}

	/**
	 * Takes effect only for nodes parsed after this call.
	 */
	public void setImageDirPath(String imageDirPath) {
		this.imageDirPath = imageDirPath;
	}

	public String getImageOutputDirPath() {
		return imageOutputDirPath;
	}

	public void setImageOutputDirPath(String imageOutputDirPath) {
		this.imageOutputDirPath = imageOutputDirPath;
	}

	public boolean isUseDatabase() {
		return useDatabase;
	}

	public void setUseDatabase(boolean useDatabase) {
		this.useDatabase = useDatabase;
	}

	public int getSignedFontSize() {
		return signedFontSize;
	}

	public void setSignedFontSize(int signedFontSize) {
		this.signedFontSize = signedFontSize;
	}

	public String getSignedFontName() {
		return signedFontName;
	}

	/**
	 * A null name makes Font use its logical "Default" family.
	 */
	public void setSignedFontName(String signedFontName) {
		this.signedFontName = signedFontName;
	}


}
