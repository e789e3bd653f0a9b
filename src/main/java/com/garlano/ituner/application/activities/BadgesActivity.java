/*
 * Hosts the badge list and badge detail fragments under a header showing how many tasks remain,
 * with an animated completion bar. The header is computed once in onCreate from BadgesHelpers. The
 * list fragment reports clicks back through OnBadgeClickListener, which stacks a detail fragment
 * on top of the list.
 */
package com.garlano.ituner.application.activities;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garlano.ituner.application.fragments.badges.BadgesDetailFragment;
import com.garlano.ituner.application.fragments.badges.BadgesListFragment;
import com.garlano.ituner.utils.BadgesHelpers;
import com.garlano.itunerlib.R;

public class BadgesActivity
        extends AppCompatActivity
        implements BadgesListFragment.OnBadgeClickListener {

    /**
     * Scale of the progress bar, so progress is set in whole percent.
     */
    private static final int MAX_PROGRESS = 100;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_badges);

        setupViews();

        // A restored activity keeps its fragments and back stack, so only a fresh start adds the list.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, BadgesListFragment.newInstance())
                    .commit();
        }
    }

    public void setupViews() {
        // Get completed tasks
        int completeTasks = BadgesHelpers.getCompleteTasksCount();
        int totalTasks = BadgesHelpers.BADGES.length;

        // Get tasks text view
        TextView tv = (TextView)findViewById(R.id.tv_tasks_left);

        // If found...
        if (tv != null) {
            // Set text
            int missingTasks = totalTasks - completeTasks;
            // The remaining count selects one of three strings: all done, exactly one left, or a
            // message with the count formatted in.
            if (missingTasks == 0) {
                tv.setText(R.string.TRANS_TASKS_ALL_COMPLETED);
            } else if (missingTasks == 1) {
                tv.setText(R.string.TRANS_TASKS_MISSING_ONE);
            } else {
                tv.setText(getString(R.string.TRANS_TASKS_MISSING, missingTasks));
            }
        }

        // Get progress bar
        final ProgressBar pb = (ProgressBar)findViewById(R.id.pb_tasks_left);

        // If found...
        if (pb != null) {
            // Set progress
            pb.setMax(MAX_PROGRESS);
            // The completion ratio is mapped onto 0..100 with truncation. For example, 3 of 12
            // tasks gives 0.25 and a target of 25, animated up from 0.
            float coef = (float)completeTasks / (float)totalTasks;
            int to = (int)(coef * (float)MAX_PROGRESS);
            // When nothing is complete, the bar animates down from full to empty instead of
            // sitting still at 0.
            int from = to != 0 ? 0 : MAX_PROGRESS;
            ValueAnimator va = ValueAnimator.ofInt(from, to);
            va.setInterpolator(new DecelerateInterpolator());
            va.setDuration(1000);
            // The bar fills over one second after a half-second delay, slowing toward the end.
            va.setStartDelay(500);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    pb.setProgress((Integer)animation.getAnimatedValue());
                }
            });
            va.start();
        }
    }


    // OnBadgeClickListener
    @Override
    public void OnBadgeClickListener(int badgeId) {

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Back removes the detail and shows the list again, because the detail is added on top of
        // the list rather than replacing it.
        ft.addToBackStack("BADGE_DETAIL");
        // These are the enter, exit, pop-enter and pop-exit animations in that order. The list
        // gets no exit animation because it stays in place underneath.
        ft.setCustomAnimations(
                R.anim.slide_in_left,
                0,
                R.anim.slide_in_right,
                R.anim.slide_out_left);
        ft.add(R.id.container, BadgesDetailFragment.newInstance(badgeId));

        ft.commit();
    }
}
