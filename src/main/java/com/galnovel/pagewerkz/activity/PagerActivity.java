/*
 * Pages through three intro cards, each built from the title and text at its position, with the
 * button advancing and switching its label to start on the last card. On the last card the button
 * copies main.zip from assets into the library dir, starts its extraction, stores the first-launch
 * and app-version flags, and replaces this screen with MainActivity. writeMD5ToLibrary is a static
 * helper.
 */
package com.galnovel.pagewerkz.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galnovel.library.DeviceInfo;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.utils.ExtractAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * The intro shown on first launch. Leaving its last page installs the bundled reader library
 * (main.zip), records that the intro was seen and the installed app version, and opens the home
 * screen.
 */
public class PagerActivity extends AppCompatActivity {

    /**
     * Both arrays are read at the same position and getCount uses TITLES.length, so they must stay
     * the same length.
     */
    private static final int[] TITLES = {R.string.str_intro_title_1, R.string.str_intro_title_2, R.string.str_intro_title_3};
    private static final int[] TEXTS = {R.string.str_intro_text_1, R.string.str_intro_text_2, R.string.str_intro_text_3};

    private ViewPager pager;
    private Button btnNext;

    /**
     * Stores the MD5 of the installed library; Utality.readHashforLibrary reads it back.
     */
    public static void writeMD5ToLibrary(String md5) throws IOException {
        // mkdirs creates the library dir when missing; the file is rewritten as UTF-8 on each
        // call.
        File file = new File(PageWerkzApp.getLibraryDir() + "/library.md5");
        file.getParentFile().mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            writer.write(md5);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pager);

        pager = findViewById(R.id.introPager);
        btnNext = findViewById(R.id.btnIntroNext);

        pager.setAdapter(new IntroAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateButton();
            }
        });
        // The listener fires only on page changes, so the first page's label is set here.
        updateButton();

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With three cards, cards 0 and 1 advance and card 2 finishes the intro.
                if (pager.getCurrentItem() < TITLES.length - 1) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                } else {
                    installLibrary();
                    PageWerkzApp.setFirstTimeLunch("yes");
                    PageWerkzApp.setAppVersion(DeviceInfo.getAppVersion());
                    startActivity(new Intent(PagerActivity.this, MainActivity.class));
                    finish();
                }
            }
        });
    }

    private void updateButton() {
        // "Next" shows on every card but the last, which shows the start label.
        btnNext.setText(pager.getCurrentItem() < TITLES.length - 1 ? R.string.str_intro_next : R.string.str_intro_start);
    }

    private void installLibrary() {
        File zip = new File(PageWerkzApp.getLibraryDir() + "/main.zip");
        PageWerkzApp.copyFileFromAssets("main.zip", zip);
        ExtractAsyncTask.extractLibrary();
    }

    private class IntroAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page object is the inflated view itself, as instantiateItem returns it.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Inflated without attaching, then added below, and destroyItem removes the same view.
            View page = LayoutInflater.from(container.getContext()).inflate(R.layout.item_intro_page, container, false);
            ((TextView) page.findViewById(R.id.txtIntroTitle)).setText(TITLES[position]);
            ((TextView) page.findViewById(R.id.txtIntroText)).setText(TEXTS[position]);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
