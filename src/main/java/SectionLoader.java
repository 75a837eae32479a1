/**
 * Builds the EventGroup for a section index. Below state.unitOffset the sections come from a Stage
 * at resource 1 + i, and otherwise from a SectionSet at 23 + i. Each SectionData becomes an
 * ActionSequence that loops when enabled, with its head rows as EventConditions and its tail rows
 * as ScriptRunners. visited keeps one byte row per section: the first load allocates a zeroed row,
 * and later loads pause each event whose byte is 1.
 */
public final class SectionLoader {
	public byte visited[][];
	private Level state;
	private SpriteManager registry;
	private int acOffset;
	private int kOffset;

	public SectionLoader(int sectionCount, int j, int k) {
		state = GameCanvasBase.getInstance();
		acOffset = 1;
		kOffset = 23;
		registry = state.sceneManager;
		visited = new byte[sectionCount][];
		for (int l = 0; l < visited.length; l++)
			visited[l] = null;

	}

	public final EventGroup loadSection(int i) {
		SectionData sections[];
		if (i < state.unitOffset) {
			Stage stage = (Stage) registry.getResource(acOffset + i);
			sections = stage.getSections();
		} else {
			SectionSet sectionSet = (SectionSet) registry.getResource(kOffset + i);
			sections = sectionSet.getSections();
		}
		EventGroup group = new EventGroup(i);
		int l = sections.length;
		for (int index = 0; index < sections.length; index++) {
			ActionSequence sequence = new ActionSequence();
			sequence.looping = sections[index].enabled;
			for (int pass = 0; pass < 2; pass++) {
				if (pass == 0) {
					for (int row = 0; row < sections[index].headRows.length; row++) {
						sequence.addCondition(new EventCondition(
								sections[index].headRows[row], sequence));
					}

				} else {
					for (int row = 0; row < sections[index].tailRows.length; row++) {
						sequence.addAction(new ScriptRunner(
								sections[index].tailRows[row], sequence));
					}

				}
			}

			group.events.addElement(sequence);
		}

		if (visited[i] != null) {
			for (int index = 0; index < group.events.size(); index++)
				group.getEvent(index).paused = visited[i][index] == 1;

		} else {
			visited[i] = new byte[l];
		}
		return group;
	}
}
