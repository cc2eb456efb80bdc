package com.sollavo.v2.viewholder.hero;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.sollavo.core.models.section.HeroItem;
import com.sollavo.v2.adapter.home.HomeViewHolder;
import com.sollavo.v2.view.hero.SectionHeroView;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * The home page's row of hero slides. It shows the adapter's own list of heroes, which the
 * adapter changes in place, and reports a tap on a slide or the row with the row's position.
 */
public class ScrollHeroViewHolder extends HomeViewHolder {

    private final SectionHeroView sectionView;
    private final ArrayList<HeroItem> heroes;
    private final Function2<? super SectionHeroView, ? super Integer, Unit> onClick;

    public ScrollHeroViewHolder(SectionHeroView view, FragmentActivity activity, ArrayList<HeroItem> heroes,
                                Function2<? super SectionHeroView, ? super Integer, Unit> onClick) {
        super(view);
        this.sectionView = view;
        this.heroes = heroes;
        this.onClick = onClick;
        view.setOnHeroClickListener((hero, index) -> handleClick(view));
    }

    @Override
    public void handleClick(View v) {
        onClick.invoke(sectionView, getAdapterPosition());
    }

    @Override
    public void onBindView(int position) {
        sectionView.setHeroes(heroes);
    }
}
