package com.belveria.ui.screens.fragments.slides;

import androidx.fragment.app.Fragment;

/**
 * A {@link Fragment} subclass that serves as the base of the quick guide slides.
 */
public class QuickGuideSlide extends Fragment {
    /**
     * Fragments need a public no-argument constructor so the framework can re-create them after a
     * configuration change or process death.
     */
    public QuickGuideSlide() {
        super();
    }
}
