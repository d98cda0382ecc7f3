import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
	private static boolean paused;
	private static Sprite[] spriteSlots = new Sprite[2];
	public static Sprite[] sprites = new Sprite[60];
	static public byte[][][] frameData;
	private static byte[][][] altFrameData;
	private static Sprite[] currentSprites = new Sprite[3];
	private static byte[][] altTileMaps;
	private static Sprite[] overlays = new Sprite[3];
	private static byte[] levelBytes;
	static public boolean soundEnabled;
	public static boolean soundOn;
	static public int baseX;
	public static int baseY;
	public static Scene player2;
	public static Actor actor;
	public static Random random = new Random();
	public static Vector effectList = new Vector(20);
	public static Vector messageQueue = new Vector(10);
	private static String[] stringTable;
	private static String[] extraStrings;
	public static int gameState;
	public static int gameTimer;
	public static int gameCounter;
	public final static short[][][] animationFrames = new short[5][][];
	private static String[] labels;
	public static short[][][] animationFrames2;
	public static int selection = -1;
	private static short[] animIndices;
	private static short[] animDurations;
	private static int loadStep2;
	private static DataInputStream dataStream;
	private static boolean[] flags2 = new boolean[10];
	public static int flagWord = 16416;
	static int animFrame;
	private static Graphics[] backGraphics = new Graphics[1];
	private static int bufferW;
	private static int bufferH;
	public static int tickCount;
	private static Vector effectList2 = new Vector(10);
	public static Entity[] entities;
	public static int entityCount;
	private static int[][] pointList;
	private static int pointCount;
	private static byte[][][] audioBanks;
	private static short[] blockPositions;
	public static short[] frameOffsets;
	public static short[] blockFlags;
	public static byte[] blockTypes;
	private static int[] enemyX;
	private static int[] enemyY;

    private static void resetGame2()
    {
        resetLevel();
        Sprite.setMode(1);
        for (int i = 0; i < sprites.length; i++)
        {
            // these slots survive a reset
            if (i == 16 || i == 58 || i == 59)
            {
                continue;
            }
            if (sprites[i] != null)
            {
                sprites[i].release();
                sprites[i].clear();
                sprites[i] = null;
            }
        }
		tileData = null;
		altTileMaps = null;
		levelBytes = null;
		audioBanks = null;
		blockPositions = null;
		frameOffsets = null;
		blockFlags = null;
		blockTypes = null;
		entityCount = 0;
		entities = null;
		pointCount = 0;
		pointList = null;
		effectList2.removeAllElements();
		effectList.removeAllElements();
		messageQueue.removeAllElements();
		player2 = null;
		stringTable = null;
		resetState();
		// This must run before soundEnabled is cleared below, since the flag decides whether the
		// two arrays trade places.
		if (soundEnabled){
			Sprite[] swap = currentSprites;
			currentSprites = overlays;
			overlays = swap;
		}
		soundEnabled = false;
		soundOn = false;
		baseX = baseY = 0;
		// Only slot 0 of each entry is reset; the data bytes loaded from the config stay.
		for (int i2=0 ; i2<altFrameData.length ; i2++) {
			for (int i3=0 ; i3<altFrameData[i2].length ; i3++){
				altFrameData[i2][i3][0] = 0;
			}
		}
		// Fills each back buffer with colour 0 across the full bufferW by bufferH area.
		for (int i2=0 ; i2<backGraphics.length ; i2++){
			if (backGraphics[i2] != null){
				backGraphics[i2].setColor(0);
				backGraphics[i2].fillRect(0,0,bufferW,bufferH);
			}
		}
		Sprite.setMode(3);
		// Runs after the level data references above have been dropped.
		System.gc();
    }

	/**
	 * The labels array is created on first use with four slots, so i must be 0 to 3.
	 */
	static void setLabel(int i, String l){
		if (labels == null){
			labels = new String[4];
		}
		labels[i] = l;
	}

	public static int identity(int value)
	{
		return value;
	}

    /**
     * Finds a value in animIndices. A record starts at animDurations[record]; its first two shorts
     * are skipped, and every entry after that is one length short followed by that many values.
     * For example, with a start of 10 and a length of 3 at index 11, entry 0 holds 12..14, the
     * next length sits at 15 and entry 1 starts at 16. Neither entry nor index is range-checked.
     */
    private static int computeOffset(int record, int entry, int index)
	{
		int i = animDurations[record];
		i++;
		i++;
		// each entry is prefixed by its length
		for (int j=0 ; j<entry ; j++)
			i += animIndices[i-1]+1;
		i += index;
		return i;
    }

	public static void setValue(int record, int entry, int index, int value)
	{
		// Values outside the short range are cut down to 16 bits.
		animIndices[computeOffset(record, entry, index)] = (short)value;
	}

	private static short getValue(int record, int entry, int index)
	{
		return animIndices[computeOffset(record, entry, index)];
	}

    private static byte[] configData;
    public static byte[][] tileData;
    private static Image backgroundImage;
    private static byte[][][] collisionLayers;
    public static byte[] actionTable;
    public static byte[] extraData;

    /**
     * Load config file
     */
    private static void loadConfig()
    {
        try
        {
            // Every read below must follow the exact field order of the config file; one wrong
            // read shifts all later fields.
            if (loadStep2 <= 0)
            {
                // The first byte gives the size of configData, so it holds 0 to 255 bytes.
                configData = new byte[(dataStream = new DataInputStream(openResource("/config"))).readUnsignedByte()];
                dataStream.read(configData);

                frameData = new byte[dataStream.readUnsignedByte()][][];
                for (int i = 0; i < frameData.length; i++)
                {
                    // The row count and the row width are read once per table, so all rows of one
                    // table have the same length.
                    frameData[i] = new byte[dataStream.readUnsignedByte()][dataStream.readUnsignedByte()];
                    for (int j = 0; j < frameData[i].length; j++)
                    {
                        dataStream.read(frameData[i][j]);
                    }
                }
                altFrameData = new byte[frameData.length][][];
                for (int i = 0; i < altFrameData.length; i++)
                {
                    altFrameData[i] = new byte[frameData[i].length][];
                    for (int j = 0; j < altFrameData[i].length; j++)
                    {
                        // slot 0 is left free
                        int length = dataStream.readUnsignedByte();
                        length++;
                        altFrameData[i][j] = new byte[length];
                        for (int k = 1; k < length; k++)
                        {
                            altFrameData[i][j][k] = dataStream.readByte();
                        }
                    }
                }
                // strings
                extraStrings = loadStrings(dataStream);

                short rows = dataStream.readShort();
                short cols = dataStream.readShort();
                Actor.stateTable = new short[rows][cols];
                for (int i = 0; i < rows; i++)
                {
                    for (int j = 0; j < cols; j++)
                    {
                        Actor.stateTable[i][j] = dataStream.readShort();
                    }
                }
                // Three rows, each as wide as a row of stateTable.
                Actor.stateBuffer = new short[3][cols];

                short attrRows = dataStream.readShort();
                short attrCols = dataStream.readShort();
                Actor.attributeTable = new short[attrRows][attrCols];
                for (int i = 0; i < attrRows; i++)
                {
                    for (int j = 0; j < attrCols; j++)
                    {
                        Actor.attributeTable[i][j] = dataStream.readShort();
                    }
                }

                short offsetRows = dataStream.readShort();
                short offsetCols = dataStream.readShort();
                Actor.offsetTable = new short[offsetRows][offsetCols];
                for (int i = 0; i < offsetRows; i++)
                {
                    for (int j = 0; j < offsetCols; j++)
                    {
                        Actor.offsetTable[i][j] = dataStream.readShort();
                    }
                }

                for (int i = 0; i < animationFrames.length; i++)
                {
                    short frameRows = dataStream.readShort();
                    short frameCols = dataStream.readShort();
                    animationFrames[i] = new short[frameRows][frameCols];
                    for (int j = 0; j < frameRows; j++)
                    {
                        for (int k = 0; k < frameCols; k++)
                        {
                            animationFrames[i][j][k] = dataStream.readShort();
                        }
                    }
                }

                // This count and the enemy counts are read as signed bytes, so they must stay at
                // or below 127.
                animationFrames2 = new short[dataStream.readByte()][][];

                for (int i = 0; i < animationFrames2.length; i++)
                {
                    animationFrames2[i] = new short[dataStream.readShort()][];
                    short entryLength = dataStream.readShort();
                    for (int j = 0; j < animationFrames2[i].length; j++)
                    {
                        // only the first five values are stored
                        animationFrames2[i][j] = new short[entryLength];
                        animationFrames2[i][j][0] = dataStream.readShort();
                        animationFrames2[i][j][1] = dataStream.readShort();
                        animationFrames2[i][j][2] = dataStream.readShort();
                        animationFrames2[i][j][3] = dataStream.readShort();
                        animationFrames2[i][j][4] = dataStream.readShort();
                    }
                }

                Actor.indexList = new short[dataStream.readShort()];
                for (int i = 0; i < Actor.indexList.length; i++)
                {
                    Actor.indexList[i] = dataStream.readShort();
                }
                Actor.valueList = new short[dataStream.readShort()];
                for (int i = 0; i < Actor.valueList.length; i++)
                {
                    Actor.valueList[i] = dataStream.readShort();
                }

                // start offsets of the records in animIndices
                animDurations = new short[dataStream.readShort()];
                for (int i = 0; i < animDurations.length; i++)
                {
                    animDurations[i] = dataStream.readShort();
                }
                // variable sized section
                animIndices = new short[dataStream.readShort()];
                for (int i = 0; i < animIndices.length; i++)
                {
                    animIndices[i] = dataStream.readShort();
                }
                enemyX = new int[dataStream.readByte()];
                for (int i = 0; i < enemyX.length; i++)
                {
                    enemyX[i] = dataStream.readInt();
                }
                enemyY = new int[dataStream.readByte()];
                for (int i = 0; i < enemyY.length; i++)
                {
                    enemyY[i] = dataStream.readInt();
                }
                dataStream.close();
                dataStream = null;
            }
            else if (loadStep2 > 2 && loadStep2 > 81)
            {
                if (loadStep2 <= 82)
                {
                    loadSounds();
                    createBackBuffer();
                }
                else if (loadStep2 <= 83)
                {
                    loadScripts();
                }
            }
        }
        catch (Exception ex)
        {
        }
        // The step advances even when the work above threw, so a failed step is never retried.
        loadStep2++;
    }

    /**
     * Load splash image
     */
    private static void loadSplash()
    {
        try
        {
            // The image is loaded only once; if loading fails it stays null and the next call
            // tries again.
            if (backgroundImage == null)
            {
                backgroundImage = Image.createImage("/splash.png");
                System.gc();
            }
        }
        catch (Exception ex)
        {
        }
    }

    private static void loadScripts()
    {
        try
        {
            DataInputStream dis;
            // readShortLE is used for both counts, while the bodies use DataInputStream reads.
            // Only IOException is caught here; other exceptions go up to the caller.
            short count = readShortLE(dis = new DataInputStream(openResource("/scripts")));
            collisionLayers = new byte[count][][];
            // Sized per script here but not filled in this method.
            extraData = new byte[count];
            for (int i = 0; i < count; i++)
            {
                int entries = dis.readUnsignedByte();
                collisionLayers[i] = new byte[entries][];
                for (int j = 0; j < entries; j++)
                {
                    int length = dis.readUnsignedByte();
                    // One byte more than is read, so the last byte of each layer stays zero.
                    collisionLayers[i][j] = new byte[length + 1];
                    dis.read(collisionLayers[i][j], 0, length);
                }
            }
            count = readShortLE(dis);
            // Thirteen bytes per action record.
            actionTable = new byte[count * 13];
            dis.read(actionTable);

            dis.close();
        }
        catch (IOException ex)
        {
        }
    }
}
