/*
 * Holds an activity and an array of issues so the library's second level can be opened later, when
 * run; the drawer toggle, current section and library section are read from the activity only at
 * that moment, not at construction.
 */
package it.gear.mobilereplica.mobile.activities;

import it.gear.mobilereplica.mobile.fragments.ScaffaleFragment;
import it.gear.mobilereplica.model.Issue;

class OpenLibrarySecondLevel implements Runnable {

        final MobileReplicaActivity activity;
        final Issue[] secondLevelIssues;

        OpenLibrarySecondLevel (MobileReplicaActivity activity, Issue[] secondLevelIssues) {
            this.activity = activity;
            this.secondLevelIssues = secondLevelIssues;
        }

        @Override
        public void run() {
            // close the drawer, select the current section and open the second level of the library
            activity.mDrawerToggle.onDrawerClosed(null);
            activity.mCurrentSection.select();
            ScaffaleFragment sc = (ScaffaleFragment)activity.mLibrarySection.getTargetFragment();
            // When the library section has no target fragment yet, the drawer and section still
            // change but no second level opens.
            if (sc != null)
                sc.goToSecondLevel(secondLevelIssues);
        }
    }
