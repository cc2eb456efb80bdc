package com.sollavo.v2.adapter.home;

import com.sollavo.v2.view.hero.SectionHeroView;

import kotlin.jvm.functions.Function2;

/**
 * Kotlin two-argument callback that forwards a SectionHeroView and an Integer to
 * HomeAdapter.onHeroItemClick. It always returns null.
 */
public final class HomeHeroSectionCallback implements Function2 {
    public final HomeAdapter adapter;

    public HomeHeroSectionCallback(HomeAdapter homeAdapter) {
        this.adapter = homeAdapter;
    }

    @Override
    public final Object invoke(Object view, Object adapterPosition) {
        adapter.onHeroItemClick((SectionHeroView) view, (Integer) adapterPosition);
        return null;
    }
}
