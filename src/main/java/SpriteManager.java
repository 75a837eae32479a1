/*
 * Loads packed resources on demand from numbered group files, using a descriptor that gives each
 * group's size and each resource's offset within the concatenated groups. Callers read the
 * descriptor and mark the resources they need. They then load them all in one call, or open the
 * first group and read them a few at a time with repeated loadStep calls. Each resource begins
 * with a type byte that selects the ResourceReader that decodes it. Resource 0 can act as the root
 * renderer, which turns a property bag into an encoded sprite and motion.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteManager
{
	/** 读取资源时的信息 */
	private int[]			groupSizes;
	private int				groupCount;
	private int				totalSize;
	private int				resourceCount;
	/**
	 * Offsets count from the start of group 0, so a resource's position in its own file is its
	 * offset minus the sizes of the groups before it.
	 */
	private int[]			resourceOffsets;
	private boolean[]		requested;

	/** 读取资源时,当前读取的包的状态 */
	private DataInputStream	currentStream	= null;
	/**
	 * The open stream is only read forward, so resources must be visited in index order.
	 */
	private int				currentGroup	= 0;
	private int				groupOffset		= 0;
	private String			currentFileName;

	/** 当前已经读进内存的资源 */
	ResourceReader[]		resources;

	public PropertyBag[]	propertyBags;
	public long[]			longValues;

	public boolean			preloading;
	private int				resumeIndex;
	/**
	 * progress counts resources read by loadStep and is compared with loadedCount plus
	 * preloadedCount, the number of distinct requests.
	 */
	public int				progress;
	public int				loadedCount;
	public int				preloadedCount;
	/**
	 * 为真时 loadRequested 只打开资源包, 资源由 loadStep 分步读取
	 */
	public boolean			fullLoad;

	public int				timeBudget;

	public boolean			hasRoot;
	private ObjectGroup		rootRenderer;

	/** ResourceReader 分派 */
	private ResourceReader[]	resourceTypes;

	private static SpriteManager	instance;
	public static SpriteManager getInstance()
	{
		if (instance == null)
		{
			instance = new SpriteManager();
		}
		return instance;
	}

	public SpriteManager()
	{
		timeBudget = 10;
		loadedCount = 0;
		preloadedCount = 0;
	}
	/** 读取资源描述文件 */
	public final void loadDescriptor(String resname)
	{
		// Layout: one skipped int, the group count, the group sizes, the resource count, then one
		// offset per resource. The new arrays drop earlier requests and resources, and a read
		// error is printed and leaves later entries zero.
		String fileName = resname + ".bin";
		System.out.println("loadDescriptData:" + fileName);
		DataInputStream inData = null;
		try
		{
			inData = new DataInputStream(GameCanvas.getResourceStream(GameCanvasBase
					.getInstance().getMidlet().getClass(), fileName));
			/** 跳过第一个整数 */
			inData.readInt();

			/** 读头 */
			groupCount = inData.readInt();
			GameCanvasBase.getInstance();

			if (groupSizes != null)
				groupSizes = null;

			groupSizes = new int[groupCount];

			totalSize = 0;
			for (int i = 0; i < groupCount; i++)
			{
				groupSizes[i] = inData.readInt();
				totalSize += groupSizes[i];
			}

			resourceCount = inData.readInt();
			GameCanvasBase.getInstance();

			if (resourceOffsets != null)
				resourceOffsets = null;
			resourceOffsets = new int[resourceCount];

			if (requested != null)
				requested = null;
			requested = new boolean[resourceCount];

			if (resources != null)
				resources = null;
			resources = new ResourceReader[resourceCount];

			/** 读头 */
			for (int i = 0; i < resourceCount; i++)
			{
				resourceOffsets[i] = inData.readInt();
			}
		}
		catch (Exception exd)
		{
			exd.printStackTrace();
		}
		finally
		{
			try
			{
				if (inData != null)
					inData.close();
			}
			catch (Exception exd)
			{
				GameCanvasBase.getInstance();
			}
		}
	}

	public final void markRequested(int id)
	{
		// Marking an id twice counts it once. The count goes to preloadedCount during a load and
		// to loadedCount otherwise.
		if (requested[id])
		{
			return;
		}
		requested[id] = true;
		if (preloading)
		{
			preloadedCount++;
		}
		else
		{
			loadedCount++;
		}
	}

	/** 重置资源 */
	public final void reset()
	{
		if (GameCanvas.verifyKey0())
		{
			return;
		}
		// Request counters are left unchanged.
		for (int i = 0; i < requested.length; i++)
		{
			requested[i] = false;
			resources[i] = null;
		}
	}

	/** 读取已请求的资源 */
	public final void loadRequested(String resname)
	{
		if (GameCanvas.verifyKey0())
		{
			return;
		}
		preloading = true;

		if (resourceTypes == null || resourceTypes.length == 0)
		{
			GameCanvasBase.getInstance();
			return;
		}

		for (int i = 0; i < requested.length; i++)
		{
			if (requested[i] || resources[i] == null)
			{
				continue;
			}

			/** 释放没有用的资源 */
			resources[i] = null;
		}

		System.gc();

		try
		{
			currentFileName = resname + 0 + ".bin";
			currentStream = new DataInputStream(GameCanvas.getResourceStream(GameCanvasBase.getInstance().getMidlet().getClass(),
					currentFileName));
			currentGroup = 0;
			groupOffset = 0;

			// In full-load mode only group 0 is opened here; loadStep reads the resources and
			// keeps the stream open between calls.
			if (fullLoad)
			{
				progress = 0;
				resumeIndex = 0;
			}
			else
			{
				for (int i = 0; i < requested.length; i++)
				{
					if (requested[i] && resources[i] == null)
					{
						if (resourceOffsets[i] < groupOffset)
						{
							GameCanvasBase.getInstance();
						}

						// When the resource lies past the end of the open group, its own group
						// file is opened and skipped forward to its position.
						if (resourceOffsets[i] >= groupOffset + groupSizes[currentGroup])
						{
							if (currentStream != null)
							{
								currentStream.close();
								currentStream = null;
							}

							currentGroup = findGroup(resourceOffsets[i]);
							groupOffset = groupStart(currentGroup);

							currentFileName = resname + currentGroup + ".bin";

							currentStream = new DataInputStream((GameCanvas.getResourceStream(GameCanvasBase.getInstance().getMidlet().getClass(),
									currentFileName)));
							currentStream.skip(resourceOffsets[i] - groupOffset);
						}

						int resLen = getResourceLength(i);

						/** 读取资源类型 */
						int resid = currentStream.readByte();

						System.out.println("loadResource res index: " + i + "  res type:" + resid + " resLen:"
								+ resLen);
						// The type byte counts toward the stored length, so the reader receives
						// one byte fewer.
						resources[i] = resourceTypes[resid].readResource(currentStream, (resLen) - 1);
					}
					else
					{
						int resLen = getResourceLength(i);
						currentStream.skip(resLen);
					}
				}
			}
		}
		catch (Exception exd)
		{
			exd.printStackTrace();
		}
		finally
		{
			try
			{
				if (!fullLoad)
				{
					if (hasRoot)
					{
						rootRenderer = (ObjectGroup) resources[0];
					}

					if (currentStream != null)
					{
						currentStream.close();
						GameCanvasBase.getInstance();
						currentStream = null;
						System.gc();
					}
				}
			}
			catch (Exception exd)
			{
				GameCanvasBase.getInstance();
			}
		}
	}

	/** 在 timeBudget 的时间内分步读取已请求的资源 */
	public final void loadStep()
	{
		try
		{
			// Once every request is read, the load finishes: the counters clear, the root is taken
			// from resource 0 and the stream closes.
			if (progress >= loadedCount + preloadedCount)
			{
				preloading = false;
				loadedCount = 0;
				preloadedCount = 0;

				if (hasRoot)
				{
					rootRenderer = (ObjectGroup) resources[0];
				}

				if (currentStream != null)
				{
					currentStream.close();
					currentStream = null;
				}

				return;
			}

			long start = 0;
			long end = 0;
			start = GameCanvas.currentTime();

			// Resumes where the last call stopped. Skipped resources still advance the stream, so
			// its position matches each offset.
			for (int i = resumeIndex; i < requested.length; i++)
			{
				if (!requested[i] || resources[i] != null)
				{
					int resLen = getResourceLength(i);
					currentStream.skip(resLen);

					if (i == requested.length - 1)
					{
						resumeIndex = i + 1;
						progress = loadedCount + preloadedCount;
						return;
					}
					continue;
				}

				if (resourceOffsets[i] < groupOffset)
				{
					GameCanvasBase.getInstance();
				}

				if (resourceOffsets[i] >= groupOffset + groupSizes[currentGroup])
				{
					if (currentStream != null)
					{
						currentStream.close();
						currentStream = null;
					}

					currentGroup = findGroup(resourceOffsets[i]);
					groupOffset = groupStart(currentGroup);

					// Files opened here are named r plus the group number, whatever name
					// loadRequested was given.
					currentFileName = "r" + currentGroup + ".bin";

					currentStream = new DataInputStream(GameCanvas.getResourceStream(GameCanvasBase.getInstance().getMidlet().getClass(),
							currentFileName));
					currentStream.skip(resourceOffsets[i] - groupOffset);
				}

				int resLen = getResourceLength(i);

				/** 读取资源类型 */
				int resid = currentStream.readByte();

				GameCanvasBase.getInstance();
				resources[i] = resourceTypes[resid]
						.readResource(currentStream, (resLen) - 1);

				progress++;
				end = GameCanvas.currentTime();
				// With timeBudget 10, a resource finishing 12 time units after the call began ends
				// the call, and the next call resumes at the following index.
				if (end - start >= timeBudget || i == requested.length - 1)
				{
					resumeIndex = i + 1;
					if (i == requested.length - 1)
					{
						// Forcing progress to the total makes the next call take the finishing
						// path.
						progress = loadedCount + preloadedCount;
					}
					return;
				}
			}
		}
		catch (Exception exd)
		{
			exd.printStackTrace();
			// The load ends as loadRequested's does: the next step closes the stream.
			progress = loadedCount + preloadedCount;
		}
	}

	/** 取得指定id的资源 */
	public final ResourceReader getResource(int resourceId)
	{
		return resources[resourceId];
	}

	/** 扩展自定义的ResourceReader */
	public final void setResourceTypes(ResourceReader[] resourceTypes)
	{
		this.resourceTypes = resourceTypes;
	}

	public final int evaluate(PropertyBag context)
	{
		if (GameCanvas.verifyKey1())
		{
			return 0;
		}

		try
		{
			return rootRenderer.getCode(context);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return 0;
		}
	}

	public final int resolve(PropertyBag context)
	{
		try
		{
			// The upper 16 bits give the resource index and the low 8 bits the motion; bits 8 to
			// 15 are ignored. 0x00030105 gives resource 3, motion 5. Any failure returns 0.
			int code = evaluate(context);

			/** 获取资源号 */
			int spriteIndex = code >>> 16;
			/** 获取 motion */
			int motion = (code) & 0xff;

			return ((AnimationSet) resources[spriteIndex]).getFrameDelay(motion);
		}
		catch (Exception ex)
		{
			GameCanvasBase.getInstance();
			return 0;
		}
	}

	public final int getFrameLength(int spriteIndex, int motion)
	{
		try
		{
			return ((AnimationSet) resources[spriteIndex]).getFrameDelay(motion);
		}
		catch (Exception ex)
		{
			System.out.println(
					"getFrameLength error: sprite:" + spriteIndex + " motion:" + motion);
			ex.printStackTrace();
			return 0;
		}
	}

	/**
	 * 获取帧信息
	 * @param spriteIndex 资源Index
	 * @param motion	: 动作
	 * @param frameId : 帧Id
	 * @param dataIndex : 数据Index
	 * @return
	 */
	public final int getFrameInfo(int spriteIndex, int motion,
			int frameId, int dataIndex)
	{
		int result = 0;

		// The cast is outside the try, so a resource of another type throws to the caller. An
		// unloaded resource fails inside the try and gives 0.
		AnimationSet s = (AnimationSet) resources[spriteIndex];
		try
		{
			result = s.getFrameValue(motion, frameId, dataIndex);
		}
		catch (Exception ex)
		{
			System.out.println(
					"getFrameInfo error: sprite:" + spriteIndex + " motion:"
							+ motion + " frameID:" + frameId);
			ex.printStackTrace();
		}
		return result;
	}

	public final void drawFrame(Graphics g, int sprite, int frame, int part, int x,
			int y)
	{
		AnimationSet s = (AnimationSet) resources[sprite];
		s.drawFrame(g, frame, part, x, y);
	}

	public final void drawRoot(Graphics g, int anchor, int x, int y, PropertyBag obj)
	{
		rootRenderer.draw(g, 0, x, y, obj.getCount(), obj);
	}

	/** 计算资源的长度 */
	private int getResourceLength(int i)
	{
		// Each length is the gap to the next offset, and the last resource runs to totalSize.
		// Offsets 0, 120 and 300 with totalSize 450 give lengths 120, 180 and 150.
		if (i < resourceCount - 1)
		{
			return resourceOffsets[i + 1] - resourceOffsets[i];
		}
		else
		{
			return totalSize - resourceOffsets[i];
		}
	}

	private int findGroup(int resourceOff)
	{
		int group = 0;
		int off = 0;
		// Picks the first group whose cumulative end exceeds the offset. With sizes 200 and 300,
		// offset 250 is not below 200 but is below 500, giving group 1; an offset past every group
		// gives 0.
		for (int i = 0; i < groupCount; i++)
		{
			off += groupSizes[i];
			if (resourceOff < off)
			{
				group = i;
				break;
			}
		}
		return group;
	}

	private int groupStart(int group)
	{
		int start = 0;
		// With the sizes above, group 1 starts at 200, so offset 250 is 50 bytes into its file.
		for (int i = 0; i < group; i++)
		{
			start += groupSizes[i];
		}
		return start;
	}

}
