/*
 * Maps a Page to the fragment that shows it. A page with a branching point gets a BPFragment, with
 * the branching point stored under "bp". Any other page gets a fragment chosen by its template
 * string, with the whole page stored under "page". Unknown templates and a null page fall back to
 * PageFragmentNull.
 */
package gr.zaltelin.di.madgik.fernweh.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import gr.zaltelin.di.madgik.fernweh.data.Page;
import gr.zaltelin.di.madgik.fernweh.player.branching_point.BPFragment;

class PageFactory {
    static Fragment getFragment(Page page) {
        Fragment fragment;
        Bundle bundle = new Bundle();
        if (page != null) {
            if (page.hasBranchingPoint()) {
                fragment = new BPFragment();
                bundle.putParcelable("bp", page.getBranchingPoint());
                fragment.setArguments(bundle);
            } else {
                // Template matching is exact and case-sensitive, so "Video" falls to the default.
                // A null template would throw a NullPointerException from the string switch.
                switch (page.getTemplate()) {
                    case "simple":
                        fragment = new PageFragmentSimple();
                        break;
                    case "question":
                        fragment = new PageFragmentQuestion();
                        break;
                    case "conversation":
                        fragment = new PageFragmentConversation();
                        break;
                    case "video":
                        fragment = new PageFragmentVideo();
                        break;
                    case "map":
                        fragment = new PageFragmentExhibitBrowser();
                        break;
                    case "quiz":
                        fragment = new PageFragmentQuiz();
                        break;
                    case "book":
                        fragment = new PageFragmentBook();
                        break;
                    case "nfcReader":
                        fragment = new PageFragmentNFC();
                        break;
                    default:
                        fragment = new PageFragmentNull();
                }
                bundle.putParcelable("page", page);
                fragment.setArguments(bundle);
            }
        } else {
            // No bundle is attached on this path, so this fragment's getArguments() returns null.
            fragment = new PageFragmentNull();
        }
        return fragment;
    }
}
