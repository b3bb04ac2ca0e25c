/*
 * A test activity that binds to MediaPlayerService and lets a tester open each player template
 * from a button. The service connection callbacks store the binder's service and set mBound, and
 * onDestroy reads that flag to decide whether to unbind. Each button handler builds hard-coded
 * sample data, such as a BranchingPoint, a Page with POIs or a Book. It then passes that data as a
 * Parcelable argument to a new fragment, which replaces whatever sits in R.id.fragment_container.
 * The video and exhibit browser handlers commit synchronously and then call prepare(), and two
 * handlers first copy bundled images into the app folder.
 */
package gr.zaltelin.di.madgik.fernweh.test;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import flipagram.assetcopylib.AssetCopier;

import gr.zaltelin.di.madgik.fernweh.BaseActivity;
import gr.zaltelin.di.madgik.fernweh.R;
import gr.zaltelin.di.madgik.fernweh.config.ServerAndFilesConfig;
import gr.zaltelin.di.madgik.fernweh.data.Book;
import gr.zaltelin.di.madgik.fernweh.data.BookPage;
import gr.zaltelin.di.madgik.fernweh.data.POI;
import gr.zaltelin.di.madgik.fernweh.data.Page;
import gr.zaltelin.di.madgik.fernweh.player.MediaPlayerService;
import gr.zaltelin.di.madgik.fernweh.player.PageFragmentBook;
import gr.zaltelin.di.madgik.fernweh.player.PageFragmentExhibitBrowser;
import gr.zaltelin.di.madgik.fernweh.player.PageFragmentSimple;
import gr.zaltelin.di.madgik.fernweh.player.PageFragmentVideo;
import gr.zaltelin.di.madgik.fernweh.player.branching_point.BPFragment;
import gr.zaltelin.di.madgik.fernweh.player.branching_point.BranchingPoint;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends BaseActivity and uses the support FragmentManager, so every template is shown as a
 * fragment swapped into one shared container.
 */
public class UiTestActivity extends BaseActivity {

    /**
     * True only between onServiceConnected and either onServiceDisconnected or onDestroy, so
     * unbindService runs only when a connection was actually delivered.
     */
    private boolean                 mBound = false;
    private MediaPlayerService      mMediaPlayerService;

    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast requires the service's binder to be a MediaPlayerService.MediaPlayerBinder;
            // any other binder type would throw ClassCastException here.
            MediaPlayerService.MediaPlayerBinder binder = (MediaPlayerService.MediaPlayerBinder) service;
            mMediaPlayerService = binder.getService();
            mBound = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clears both fields together, so a lost service leaves the activity unbound and
            // onDestroy skips unbinding.
            mMediaPlayerService = null;
            mBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ui_test);
        Intent mediaPlayerServiceIntent = new Intent(this, MediaPlayerService.class);
        // Binding is asynchronous, so mMediaPlayerService stays null until onServiceConnected
        // runs. BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(mediaPlayerServiceIntent, mConnection, Context.BIND_AUTO_CREATE);

        // Each button is null-checked, so a layout that lacks one of these ids simply leaves that
        // test unavailable instead of crashing.
        Button btnTextMenu = (Button) findViewById(R.id.btn_text_menu);
        if (btnTextMenu != null)
        {
            btnTextMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showBP("list");
                }
            });
        }

        Button btnImageMenu = (Button) findViewById(R.id.btn_image_menu);
        if (btnImageMenu != null)
        {
            btnImageMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showBP("tiles");
                }
            });
        }

        Button btnVideoTemplate = (Button) findViewById(R.id.btn_video_template);
        if (btnVideoTemplate != null)
        {
            btnVideoTemplate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showVideoTemplate();
                }
            });
        }

        Button btnImageMap = (Button) findViewById(R.id.btn_image_map);
        if (btnImageMap != null)
        {
            btnImageMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showImageMap();
                }
            });
        }

        Button btnExhibitBrowserTemplate = (Button) findViewById(R.id.btn_exhibit_browser_template);
        if (btnExhibitBrowserTemplate != null)
        {
            btnExhibitBrowserTemplate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showExhibitBrowserTemplate();
                }
            });
        }

        Button btnHtmlSimpleTemplate = (Button) findViewById(R.id.btn_html_simple_template);
        if (btnHtmlSimpleTemplate != null)
        {
            btnHtmlSimpleTemplate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showHtmlSimpleTemplate();
                }
            });
        }

        Button btnBookTemplate = (Button) findViewById(R.id.btn_book_template);
        if (btnBookTemplate != null)
        {
            btnBookTemplate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showBookTemplate();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded by mBound so unbindService is skipped when the connection callback never
        // arrived.
        if (mBound)
        {
            unbindService(mConnection);
            mBound = false;
        }
    }

    private void showBP(String bpTemplate) {
        // The caller picks the template string, "list" or "tiles", so the same five sample
        // branches are rendered in two layouts.
        BranchingPoint bp = new BranchingPoint();
        bp.setTemplate(bpTemplate);
        bp.setTitle("What would you like to see next?");
        bp.addBranch(1, "Branch", "Melesso", "file:///android_asset/" + "melesso.jpg", null, false, false);
        bp.addBranch(2, "Branch", "The mighty Theseus", "file:///android_asset/" + "theseus.jpg", null, false, true);
        bp.addBranch(3, "Branch", "Something else", null, null, false, false);
        bp.addBranch(4, "Branch", "Something completely different", "file:///android_asset/" + "placeholder_large.jpg", null, false, false);
        bp.addBranch(5, "Branch", "Something so different it could be exactly the same", "file:///android_asset/" + "melesso.jpg", null, false, false);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        BPFragment bpFrg = new BPFragment();
        Bundle args = new Bundle();
        // The BranchingPoint travels as a Parcelable under the key "bp", while the page templates
        // below use the key "page".
        args.putParcelable("bp", bp);
        bpFrg.setArguments(args);
        // replace removes the fragment currently in the container, so pressing buttons repeatedly
        // swaps templates rather than stacking them. Plain commit() applies the change later, on
        // the main thread.
        fragmentTransaction.replace(R.id.fragment_container, bpFrg);
        fragmentTransaction.commit();
    }

    private void showVideoTemplate() {
        Page page = new Page();
        page.setTemplate("video");
        // The video is a remote http URL, so this test needs network access.
        page.setVideo("http://www.quirksmode.org/html5/videos/big_buck_bunny.mp4");
        page.setText("This is a video template");

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        PageFragmentVideo videoPageFrg = new PageFragmentVideo();
        Bundle args = new Bundle();
        args.putParcelable("page", page);
        videoPageFrg.setArguments(args);
        fragmentTransaction.replace(R.id.fragment_container, videoPageFrg);
        // commitNow() attaches the fragment and creates its view before prepare(true) runs.
        fragmentTransaction.commitNow();
        videoPageFrg.prepare(true);
    }

    private void showImageMap() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The fragment comes from a factory method rather than a bare constructor with an
        // arguments Bundle.
        Fragment imageMapTestFrg = ImageMapFragmentTest.newInstance();
        fragmentTransaction.replace(R.id.fragment_container, imageMapTestFrg);
        fragmentTransaction.commit();
    }

    // Copies the test image from the bundled assets into the app's assets folder, creating the folder first
    private void showExhibitBrowserTemplate() {
        // The folder is APP_FOLDER_PATH plus "/assets". mkdirs' result is ignored, so an existing
        // folder is fine and a failed creation surfaces only as an IOException from the copy.
        String assetsFolder = ServerAndFilesConfig.APP_FOLDER_PATH + "/assets";
        File assetsFolderFile = new File(assetsFolder);
        assetsFolderFile.mkdirs();
        try {
            new AssetCopier(this).withFileScanning().copy("melesso.jpg", assetsFolderFile);
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        Page page = new Page();
        page.setTemplate("map");
        page.setImage(assetsFolder + "/" + "melesso.jpg");
        page.setText("This is an exhibit browser template");
        // No page audio: an empty path, as the story engine gives, for prepare() below
        page.setAudio("");

        List<POI> poiList = new ArrayList<>();
        // poi1's four corners (100,200), (100,250), (150,250) and (150,200) form a 50 by 50
        // square, matching its text.
        POI poi1 = new POI(1);
        poi1.addAreaPoint(100, 200);
        poi1.addAreaPoint(100, 250);
        poi1.addAreaPoint(150, 250);
        poi1.addAreaPoint(150, 200);
        poi1.setTitle("Just a POI");
        poi1.setText("I am just a simple square");
        // poi2's four points form an irregular quadrilateral, and its long text exercises
        // multi-line descriptions.
        POI poi2 = new POI(2);
        poi2.addAreaPoint(260, 360);
        poi2.addAreaPoint(270, 380);
        poi2.addAreaPoint(270, 400);
        poi2.addAreaPoint(350, 400);
        poi2.setTitle("Fabulous POI");
        poi2.setText("I am a fabulous point of interest. Not just the next corner's square POI that you usually meet. I am here to show you that you cannot expect all POIs to be exactly the same." +
                " You may have long descriptions as well. You see, I cannot fit my fabulousness in just one line!!");

        poiList.add(poi1);
        poiList.add(poi2);
        page.setPoiList(poiList);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        PageFragmentExhibitBrowser exhibitBwrPageFrg = new PageFragmentExhibitBrowser();
        Bundle args = new Bundle();
        args.putParcelable("page", page);
        exhibitBwrPageFrg.setArguments(args);
        fragmentTransaction.replace(R.id.fragment_container, exhibitBwrPageFrg);
        // As with the video template, commitNow must come before prepare so the fragment is
        // attached when prepare runs.
        fragmentTransaction.commitNow();
        exhibitBwrPageFrg.prepare(false);
    }

    private void showHtmlSimpleTemplate() {
        Page page = new Page();
        page.setTemplate("simple");
        // The image is a remote GIF URL, and the text is raw HTML with ordered and unordered
        // lists, so rendering both needs network access and HTML handling.
        page.setImage("https://futurism.com/wp-content/uploads/2015/02/MFiiSaQ.gif");
        page.setText("<ol><li>dsdasdas</li><li>asdasdasdas</li><li>asdasdasdas</li></ol><ul><li>dasdasdasasd</li><li>dasdasdas</li><li>asdasdas</li></ul><p><br/></p>");

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        PageFragmentSimple pageFragment = new PageFragmentSimple();
        Bundle args = new Bundle();
        args.putParcelable("page", page);
        pageFragment.setArguments(args);
        fragmentTransaction.replace(R.id.fragment_container, pageFragment);
        // Unlike the video and exhibit browser paths, this template needs no prepare call, so an
        // asynchronous commit is enough.
        fragmentTransaction.commit();
    }

    // Copies both test images from the bundled assets into the app's assets folder, creating the folder first
    private void showBookTemplate() {
        String assetsFolder = ServerAndFilesConfig.APP_FOLDER_PATH + "/assets";
        File assetsFolderFile = new File(assetsFolder);
        assetsFolderFile.mkdirs();
        try {
            // Both copies share one try block, so if the first copy throws, the second image is
            // not copied either.
            new AssetCopier(this).withFileScanning().copy("melesso.jpg", assetsFolderFile);
            new AssetCopier(this).withFileScanning().copy("emmanouil-story.jpg", assetsFolderFile);
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        Page page = new Page();
        page.setTemplate("book");
        List<BookPage> bookPages = new ArrayList<BookPage>();
        // Each BookPage gets an absolute path into the copied assets folder, and the order added
        // below becomes the page order.
        BookPage bookPage1 = new BookPage(assetsFolder + "/" + "melesso.jpg");
        BookPage bookPage2 = new BookPage(assetsFolder + "/" + "emmanouil-story.jpg");

        // The same two sample POIs as the exhibit browser are built here, but they are attached
        // only to the first book page. The second page carries none, so book pages both with and
        // without areas are tested.
        List<POI> poiList = new ArrayList<>();
        POI poi1 = new POI(1);
        poi1.addAreaPoint(100, 200);
        poi1.addAreaPoint(100, 250);
        poi1.addAreaPoint(150, 250);
        poi1.addAreaPoint(150, 200);
        poi1.setTitle("Just a POI");
        poi1.setText("I am just a simple square");
        POI poi2 = new POI(2);
        poi2.addAreaPoint(260, 360);
        poi2.addAreaPoint(270, 380);
        poi2.addAreaPoint(270, 400);
        poi2.addAreaPoint(350, 400);
        poi2.setTitle("Fabulous POI");
        poi2.setText("I am a fabulous point of interest. Not just the next corner's square POI that you usually meet. I am here to show you that you cannot expect all POIs to be exactly the same." +
                " You may have long descriptions as well. You see, I cannot fit my fabulousness in just one line!!");
        poiList.add(poi1);
        poiList.add(poi2);
        bookPage1.setPoiList(poiList);

        bookPages.add(bookPage1);
        bookPages.add(bookPage2);
        // The Book wraps the two pages in list order, melesso first, and is set on a Page whose
        // template is "book".
        Book book = new Book(bookPages);
        page.setBook(book);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        PageFragmentBook pageFragment = new PageFragmentBook();
        Bundle args = new Bundle();
        args.putParcelable("page", page);
        pageFragment.setArguments(args);
        // The book fragment receives the whole Page under "page", like the other page templates,
        // and is committed asynchronously without a prepare call.
        fragmentTransaction.replace(R.id.fragment_container, pageFragment);
        fragmentTransaction.commit();
    }

}
