package com.seldemex.in;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.galrotor.in.R;

import org.junit.Test;

import java.util.List;

/**
 * Not a test: the README's run command. It starts the app as its host would, against the web API
 * stand-in, waits for the first list and prints what the screen shows.
 */
public class RunApp extends AppTest {

    @Test
    public void run() {
        launch();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        RecentFragment shown = (RecentFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RecentFragment).findFirst().get();
        idleUntil("the first list", () -> shown.file_list.getChildCount() > 0);
        List<String> tabs = texts(((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0));
        System.out.println("Web API stand-in: " + server.baseUrl());
        System.out.println("Tabs: " + String.join(" | ", tabs));
        System.out.println("Selected tab: " + tabs.get(pager.getCurrentItem()));
        for (String row : rowTitles((RecyclerView) shown.file_list)) {
            System.out.println("  " + row);
        }
    }
}
