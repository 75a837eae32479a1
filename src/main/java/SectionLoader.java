public final class SectionLoader {
	public byte visited[][];
	private Level state;
	private SpriteManager registry;
	private int acOffset;
	private int kOffset;

	/**
	 * Each slot of visited holds one byte per event of that section, 1 meaning paused; slots stay
	 * null until the section is first loaded.
	 */
	public SectionLoader(int i, int j, int k) {
		state = GameCanvasBase.getInstance();
		acOffset = 1;
		kOffset = 23;
		registry = state.sceneManager;
		visited = new byte[i][];
		for (int l = 0; l < visited.length; l++)
			visited[l] = null;

	}

	/**
	 * Ids below stageCount come from Stage resources at acOffset + id; later ids come from
	 * SectionSet resources at kOffset + id.
	 */
	public final EventGroup loadSection(int i) {
		SectionData sections[];
		if (i < state.unitOffset) {
			Stage stage = (Stage) registry.getResource(acOffset + i);
			sections = stage.getTiles();
		} else {
			SectionSet sectionSet = (SectionSet) registry.getResource(kOffset + i);
			sections = sectionSet.getSections();
		}
		EventGroup group = new EventGroup(i);
		int l = sections.length;
		for (int i1 = 0; i1 < sections.length; i1++) {
			ActionSequence s = new ActionSequence();
			s.looping = sections[i1].enabled;
			// Pass 0 turns head rows into conditions and pass 1 turns tail rows into actions, so
			// every condition is added before any action.
			for (int j1 = 0; j1 < 2; j1++) {
				if (j1 == 0) {
					for (int k1 = 0; k1 < sections[i1].headRows.length; k1++) {
						EventCondition r;
						s.addCondition(r = new EventCondition(
								sections[i1].headRows[k1], s));
					}

				} else {
					for (int k1 = 0; k1 < sections[i1].tailRows.length; k1++) {
						ScriptRunner w;
						s.addAction(w = new ScriptRunner(
								sections[i1].tailRows[k1], s));
					}

				}
			}

			group.events.addElement(s);
		}

		// A second load restores each event's paused flag from the bytes stored on an earlier
		// visit; a first load only allocates zeroed bytes.
		if (visited[i] != null) {
			for (int j1 = 0; j1 < group.events.size(); j1++)
				group.getEvent(j1).paused = visited[i][j1] == 1;

		} else {
			visited[i] = new byte[l];
		}
		return group;
	}
}
