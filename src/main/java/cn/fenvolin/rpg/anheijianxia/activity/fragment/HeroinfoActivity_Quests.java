/*
 * Builds the quest log each time the tab starts. Every quest's stages are scanned in order, and
 * the last stage whose progress value the hero holds as a flag under the quest id is kept. Each
 * quest with such a stage becomes one row: its name, a completion mark when that stage finishes
 * the quest, and the stage's log text. A placeholder row stands in when no quest has a reached
 * stage.
 */
package cn.fenvolin.rpg.anheijianxia.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.fenvolin.rpg.anheijianxia.R;
import cn.fenvolin.rpg.anheijianxia.ShusanApplication;
import cn.fenvolin.rpg.anheijianxia.quest.Quest;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.state.PlayerState;

import java.util.ArrayList;
import java.util.List;

/**
 * Quest log tab of the hero screen: every quest the hero has reached a stage of (the quest id
 * held as a flag with that stage's progress), with the text of the latest stage reached.
 */
public final class HeroinfoActivity_Quests extends Fragment {
	private GameState gameState;
	private PlayerState hero;
	private ListView list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ShusanApplication app = ShusanApplication.getAppFrom(getActivity());
		if (!app.hasGameData()) {
			return;
		}
		gameState = app.getGameDataStatic();
		hero = gameState.scene.player;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		list = new ListView(getActivity());
		list.setId(R.id.heroinfo_quests_list);
		return list;
	}

	@Override
	public void onStart() {
		super.onStart();
		ShusanApplication.setLastActiveTime(System.currentTimeMillis());
		List<String> rows = new ArrayList<String>();
		for (Quest quest : gameState.quests.getQuests()) {
			Quest.Stage reached = null;
			for (Quest.Stage stage : quest.stages) {
				// A later matching stage overwrites an earlier one, so with flags for progress 10
				// and 20 on stages listed in that order, the stage with 20 is shown.
				if (hero.hasFlagValue(quest.id, stage.progress)) {
					reached = stage;
				}
			}
			if (reached != null) {
				// The name and the log text are on two lines of one row.
				rows.add(quest.name + (reached.finishesQuest ? "（已完成）" : "") + "\n" + reached.logText);
			}
		}
		// Keeps the list from being blank when no quest has started.
		if (rows.isEmpty()) {
			rows.add("暂无任务");
		}
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows));
	}
}
