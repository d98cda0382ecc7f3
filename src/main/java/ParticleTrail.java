/*
 * Animates a burst of 30 particles that rise from a base point and fall back along a quadratic
 * drop. init picks the base point, each particle's velocity and a start color. Each paint call
 * advances the trail, records a drifting color per step in colorHistory and draws the recent
 * steps. Once head passes length plus tailLength, done is set and nothing more is drawn.
 */
import javax.microedition.lcdui.Graphics;

public final class ParticleTrail
{
	boolean done = true;

	private int spread, count, length;

	private int baseX, baseY;

	private int[] offsetX;

	private int[] offsetY;

	private int red, green, blue;

	private int variant, head;

	private byte[][] colorHistory;

	private static int[] palette = {0x5c0a0a, 0x2d23, 0x1837, 0x0f0f45, 0x420c42};

	private boolean compact;

	private int tailLength = 6;

	static int random(int value)
	{
		// The mask keeps the value non-negative, so the result lies in 0..value-1. A zero argument
		// returns 0 instead of dividing by zero.
		if (value == 0) return 0;
		else return (GameCanvas.random.nextInt() & 0x0fff) % value;
	}

	public ParticleTrail(int quadrant)
	{
		variant = quadrant;
	}

	public final void init(int particleSpeed, int trailLength, boolean isSmall)
	{
		spread = particleSpeed;
		count = 30;
		length = trailLength;
		compact = isSmall;

		offsetX = new int[count];

		offsetY = new int[count];

		colorHistory = new byte[length][3];

		red = random(0x80) + 0x80;

		green = random(0x80) + 0x80;

		blue = random(0x80) + 0x80;

		switch (variant)
		{
			default:

				break;
			case 0:

				// baseX falls in 41..124 for quadrants 0 and 2, and in 125..208 for quadrants 1
				// and 3.
				baseX = 11 + random(84) + 30;
				baseY = 18 + random(55) + 10;

				break;
			case 1:

				baseX = 11 + random(84) + 114;
				baseY = 18 + random(55) + 10;

				break;
			case 2:

				baseX = 11 + random(84) + 30;
				baseY = 18 + random(55) + 65;

				break;
			case 3:

				baseX = 11 + random(84) + 114;
				baseY = 18 + random(55) + 65;

				break;
		}

		// This overrides the quadrant's baseY, so every trail starts at y 280 and only baseX
		// varies.
		baseY = 310 - 30;

		for (int i = 0; i < count; ++i)
		{

			// Horizontal speed is centred on zero: spread 20 gives -10..9.
			offsetX[i] = random(spread) - (spread >> 1);

			// Vertical speed is always positive (upward): spread 20 gives 40..57.
			offsetY[i] = (random(spread * 7) >> 3) + (spread << 1);
		}

		head = 0;
		done = false;
	}

	final void advance()
	{
		if (done)
		{
			return;
		}

		// The bound is re-read as head grows, so from head 16 on each call takes more steps.
		for (int steps = 0; steps <= (head >> 4); ++steps)
		{
			++head;
			// Recording stops at length to keep the colorHistory index in range, while head keeps
			// counting toward the finish.
			if (head >= length)
			{
				break;
			}

			// Each channel drifts by -32..31, and a change that would leave 0..255 is dropped.
			int temp = red + random(64) - 32;
			if (temp >= 0 && temp < 256)
			{
				red = temp;
			}

			temp = green + random(64) - 32;
			if (temp >= 0 && temp < 256)
			{
				green = temp;
			}

			temp = blue + random(64) - 32;
			if (temp >= 0 && temp < 256)
			{
				blue = temp;
			}

			colorHistory[head][0] = (byte)red;
			colorHistory[head][1] = (byte)green;
			colorHistory[head][2] = (byte)blue;
		}

		if (head >= length + tailLength)
		{
			done = true;
		}
	}

	final void paint(Graphics g)
	{
		if (length == 0)
		{

			return;
		}

		// The window covers the last tailLength+1 steps, clamped to 0..length-1, and is taken
		// before advance().
		int start = head - tailLength;
		int end = head;

		if (start < 0)
		{
			start = 0;
		}

		if (end >= length)
		{
			end = length - 1;
		}

		advance();
		if (done) return;

		for (int i = start; i <= end; ++i)
		{
			// At i 20 the drop is 600*400>>12 = 58 pixels.
			int drop = (600 * i * i) >> 12;

			for (int particle = 0; particle < count; ++particle)
			{
				int x = baseX + ((offsetX[particle] * i) >> 6);
				int y = baseY - ((((offsetY[particle] * i) >> 6) - drop));

				// The newest step draws cloudActor there, with its coordinates shifted left by 8
				// bits.
				if (i != end)
				{
					int color = ((colorHistory[i][0] & 0xff) << 16) + ((colorHistory[i][1] & 0xff) << 8) +
							(colorHistory[i][2] & 0xff);
					// Only steps past the midpoint fade toward palette[0], by i/length of the way.
					if (i > (length >> 1))
					{
						// Blend the recorded color toward the first palette color along the trail.
						int target = palette[0];

						int step = i;

						if (step < 0) step = 0;
						if (step > length) step = length;

						int fromRed = (color >> 16) & 0xff;
						int fromGreen = (color >> 8) & 0xff;
						int fromBlue = color & 0xff;

						int toRed = (target >> 16) & 0xff;
						int toGreen = (target >> 8) & 0xff;
						int toBlue = target & 0xff;

						int cr = fromRed + (((toRed - fromRed) * step) / length);
						int cg = fromGreen + (((toGreen - fromGreen) * step) / length);
						int cb = fromBlue + (((toBlue - fromBlue) * step) / length);

						color = 0xff000000 | (cr << 16) | (cg << 8) | cb;
					}

					g.setColor(color);

					if (i <= 10 && !compact)
					{
						g.fillRect(x, y, 1, 1);
					}
					else
					{
						g.fillRect(x, y, 2, 2);
					}
				}
				else
				{
					GameCanvas.cloudActor.x = x << 8;
					GameCanvas.cloudActor.y = y << 8;
					GameCanvas.cloudActor.draw(g);
				}
			}
		}
	}
}
