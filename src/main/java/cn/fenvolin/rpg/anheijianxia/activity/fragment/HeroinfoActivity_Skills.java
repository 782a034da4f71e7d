/*
 * Lists the skills the hero has learned and opens their detail screen. onStart walks SkillKind in
 * declaration order, keeps each kind the hero has in kinds, and adds a row with the skill's title
 * and level. kinds stays aligned with the rows, so a tapped position gives the SkillKind whose
 * name is passed as "skillID".
 */
package cn.fenvolin.rpg.anheijianxia.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.fenvolin.rpg.anheijianxia.R;
import cn.fenvolin.rpg.anheijianxia.ShusanApplication;
import cn.fenvolin.rpg.anheijianxia.activity.SkillInfoActivity;
import cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.state.PlayerState;

import java.util.ArrayList;
import java.util.List;

/**
 * Skills tab of the hero screen: the skills the hero has learned with their level; a tap opens
 * SkillInfoActivity (extra "skillID" = the SkillKind name).
 */
public final class HeroinfoActivity_Skills extends Fragment {
	private GameState gameState;
	private PlayerState hero;
	private ListView list;
	/**
	 * Index i holds the kind shown in row i; the click listener relies on this.
	 */
	private final List<SkillKind> kinds = new ArrayList<SkillKind>();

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
		list.setId(R.id.heroinfo_skills_list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), SkillInfoActivity.class);
				// The row position is turned back into its kind through kinds.
				intent.putExtra("skillID", kinds.get(position).name());
				startActivity(intent);
			}
		});
		return list;
	}

	@Override
	public void onStart() {
		super.onStart();
		ShusanApplication.setLastActiveTime(System.currentTimeMillis());
		// Cleared on each start so stale kinds do not shift the positions of the new rows.
		kinds.clear();
		List<String> rows = new ArrayList<String>();
		for (SkillKind kind : SkillKind.values()) {
			if (hero.hasSkill(kind)) {
				kinds.add(kind);
				// The level is what getEffectiveSkillLevel returns for the current game state,
				// giving a row such as "title  3级".
				rows.add(getString(SkillInfoActivity.getSkillTitleResId(kind)) + "  " + hero.getEffectiveSkillLevel(kind, gameState) + "级");
			}
		}
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows));
	}
}
