/*
 * Shows one page of a paged video grid, placing cached screen views for the channels that fall on
 * this page into the frames of a ConstraintLayout inflated from ScreenViewCache.config.layoutRes.
 * The constructor runs init, which inflates the layout, snapshots its constraints and collects the
 * frame containers. It also schedules the control panel to be built 1.5 s later. Each attach fills
 * the frames with channels numPage*screenCount onward, and each detach empties them. showPanel
 * switches between the grid, restored from the snapshot, and a single-view control mode for the
 * selected channel, depending on PtzGlobalState.companion.isDebug(). The lifecycle and
 * picture-in-picture methods forward to the control panel or to the selected view.
 */
package eu.dallevo.android.myvizeo.view.fragments.lecture;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.transition.ArcMotion;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionManager;
import androidx.fragment.app.Fragment;

import eu.dallevo.android.myvizeo.R;
import eu.dallevo.android.myvizeo.view.widget.MyDallevoScreenView;
import eu.dallevo.android.view.widget.MyTextureView;

import java.util.ArrayList;
import java.util.List;

import unnamed.PlaybackState;
import unnamed.G2018VideoDevice;
import unnamed.PtzGlobalState;
import unnamed.Orientation;
import unnamed.NotificationHelper;
import unnamed.ScreenViewCache;
import unnamed.LectureFragment;
import unnamed.ControlPanel;
import unnamed.AppUtils;
import androidx.constraintlayout.widget.ConstraintSet;

public class PageLecture extends FrameLayout {
   /**
    * Zero-based page index, so the first channel shown is numPage * screenCount; for example, page
    * 2 with 4 screens per page starts at channel 8.
    */
   private int numPage=-1;
   private Fragment controller;
   private ControlPanel controlPanel;
   /**
    * Constraints of the freshly inflated layout, captured once in init and reapplied in showPanel
    * to return from control mode to the grid.
    */
   private ConstraintSet constraintSet;
   private ConstraintLayout rootLayout;
   private View stubView;
   /**
    * Slot j receives the screen view of the j-th channel on this page, so the order must match
    * frame_0, frame_1 and so on.
    */
   private List<FrameLayout> frames;



   /**
    * init runs here, so the layout and frames already exist before the page is attached or
    * populated.
    */
   public PageLecture(Context context, Fragment controller, int num_page) {
      super(context);
      this.controller = controller;
      this.numPage = num_page;
      init();

   }





   public void setNum_page(int pageNum){
      this.numPage = pageNum;
   }
   public int getNum_page(){
      return this.numPage;
   }



   public void init() {			
      long start = System.currentTimeMillis();
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // The layout is inflated with no parent and then added with MATCH_PARENT params, so its root
      // fills this page.
      rootLayout = (ConstraintLayout) inflater.inflate(ScreenViewCache.config.layoutRes, null,false);

      addView(rootLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      constraintSet = new ConstraintSet();
      constraintSet.clone(rootLayout);

      stubView = findViewById(R.id.panneau_controle_stub);


      // the page layout holds up to 16 frames, named frame_0 to frame_15
      frames = new ArrayList<>(16);
      for(int i=0;i<16;i++){
         // The frame ids are resolved by name at run time, and getIdentifier gives 0 when no
         // resource of that name exists.
         int idFrame = getContext().getResources().getIdentifier("frame_" + i, "id", getContext().getApplicationContext().getPackageName());
         FrameLayout frame = rootLayout.findViewById(idFrame);
         frames.add(frame);
      }

      long stop = System.currentTimeMillis();
      AppUtils.logInfo("page généré en "+(stop-start) +" ms");
      // Building the panel is deferred by 1500 ms. showPanel also calls loadControlPanel, so a
      // call made earlier still gets the panel.
      postDelayed(new Runnable() {
         @Override
         public void run() {
            loadControlPanel();
         }
      }, 1500);

   }


   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();

      // Frames are emptied on every detach, so they are refilled on each attach.
      populatePages();

   }

   @Override
   protected void onDetachedFromWindow() {
      // Emptying the frames gives the shared cached screen views back, so another page can host
      // them.
      for (FrameLayout frame : frames) frame.removeAllViews();
      super.onDetachedFromWindow();
   }




   /**
    * All frames are cleared first, then at most screenCount channels starting at
    * numPage*screenCount are placed from frame_0 onward. For example, with screenCount 4, numPage
    * 1 and 6 channels, channels 4 and 5 go into frame_0 and frame_1, and frames 2 and 3 stay
    * empty.
    */
   private void populatePages(){

      int perPage = ScreenViewCache.config.screenCount;
      for (FrameLayout frame : frames) {
         frame.removeAllViews();
      }

      int firstIndexInPage = numPage * perPage;
      for(int i=firstIndexInPage,j=0;i< PtzGlobalState.companion.getChannels().length && i<(firstIndexInPage+perPage);i++,j++){
         FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

         View view = (View) ScreenViewCache.getOrCreateScreenView(getContext().getApplicationContext(), i);
         // A cached view may still sit in another page's frame, and addView throws for a view that
         // already has a parent, so it goes through AppUtils.removeFromParent first.
         AppUtils.removeFromParent(view);
         frames.get(j).addView(view, params);

      }
   }




   private void loadControlPanel(){
      AppUtils.logInfo("chargerPanneauControleEnMemoire");
      // The panel is created at most once, for the phone's LectureFragment only (the TV one has none).
      // Later calls only log.
      if(controlPanel == null && controller instanceof LectureFragment){
         stubView.setVisibility(View.VISIBLE);
         AppUtils.logInfo("stub visible "+stubView.getVisibility());
         controlPanel = new ControlPanel(getContext(),(LectureFragment) controller, rootLayout,PageLecture.this);
      }
   }









   /**
    * anim chooses whether the layout change is animated. In grid mode, refreshViews calls start2
    * on this page's views that are in state INITIALISE or ECHEC. With anim, this happens after the
    * transition ends; without it, it happens at once.
    */
   public void showPanel(boolean anim, final boolean refreshViews){


      AppUtils.logInfo("stub visible "+stubView.getVisibility());
      loadControlPanel();

      AppUtils.logInfo("panneauControle "+" loaded = "+(controlPanel != null));
      // Without a control panel (TV) the grid stays as it is.
      if(controlPanel == null) return;




      final int perPage = ScreenViewCache.config.screenCount;
      // The channel range is computed as in populatePages, so it covers exactly the views placed
      // on this page.
      final int firstIndex = numPage * perPage;


      // The transition uses arc paths, lasts 200 ms and decelerates. beginDelayedTransition
      // records the current layout, so it must run before applyTo changes the constraints.
      final Transition transition = new AutoTransition();

      transition.setPathMotion(new ArcMotion());
      transition.setDuration(200);
      transition.setInterpolator(new DecelerateInterpolator());

      // When isDebug() is false, the page goes back to the grid. Otherwise it enters control mode
      // on the selected channel.
      if(!PtzGlobalState.companion.isDebug()){
         rootLayout.setBackground(null);

         if(anim){

            // Starting the views in onTransitionEnd means they restart only after the grid has
            // finished moving back into place.
            transition.addListener(new TransitionListenerAdapter(){
               @Override
               public void onTransitionEnd(@NonNull Transition transition) {
                  if(refreshViews) {





                     for (int i = firstIndex; i < PtzGlobalState.companion.getChannels().length && i < firstIndex + perPage; i++) {
                        MyDallevoScreenView view = (MyDallevoScreenView) ScreenViewCache.getOrCreateScreenView(getContext().getApplicationContext(), i);

                        if (view.getEtat() == PlaybackState.INITIALISE || view.getEtat() == PlaybackState.ECHEC) {
                           view.start2();
                        } else if (view.getEtat() == PlaybackState.LECTURE) {
                           if (view.getPeripherique() instanceof G2018VideoDevice) {

                           }
                        }

                     }
                  }

               }
            });
            TransitionManager.beginDelayedTransition(rootLayout,transition);

         } else{
            if(refreshViews) {
               for (int i = firstIndex; i < PtzGlobalState.companion.getChannels().length && i < firstIndex + perPage; i++) {
                  MyDallevoScreenView view = (MyDallevoScreenView) ScreenViewCache.getOrCreateScreenView(getContext().getApplicationContext(), i);

                  if (view.getEtat() == PlaybackState.INITIALISE || view.getEtat() == PlaybackState.ECHEC) {
                     view.start2();
                  } else if (view.getEtat() == PlaybackState.LECTURE) {
                     if (view.getPeripherique() instanceof G2018VideoDevice) {

                     }
                  }
               }
            }
         }
         // Reapplying the baseline set undoes the hidden frames and the panel constraints that
         // control mode applied.
         constraintSet.applyTo(rootLayout);
         controlPanel.exitControlMode();


      } else{
         int selectedIndex = PtzGlobalState.companion.getSelectedChannel();
         MyDallevoScreenView view = (MyDallevoScreenView) ScreenViewCache.getOrCreateScreenView(getContext(), selectedIndex);

         // The transition begins before enterControlMode and the constraint changes, so both are
         // animated.
         if(anim) TransitionManager.beginDelayedTransition(rootLayout, transition);


         controlPanel.enterControlMode(view);




         // The frame holding the selected view stays visible and is resized below; every other
         // frame is hidden.
         FrameLayout parent = (FrameLayout) view.getParent();
         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
         // Every other channel on this page whose state ordinal is at or after CHARGEMENT is
         // stopped. When the PREF_DEV_MODE_FANTOME preference is true (default false), its view is
         // also cleared first.
         for(int i=firstIndex;i<PtzGlobalState.companion.getChannels().length && i<(firstIndex+perPage);i++){
            if(i != PtzGlobalState.companion.getSelectedChannel()){

               MyDallevoScreenView v = (MyDallevoScreenView) ScreenViewCache.getOrCreateScreenView(getContext().getApplicationContext(), i);

               if(v.getEtat().ordinal() >= PlaybackState.CHARGEMENT.ordinal()){

                  boolean DEV_MODE_FANTOME = prefs.getBoolean("PREF_DEV_MODE_FANTOME", false);
                  if(DEV_MODE_FANTOME){
                     v.clearAll();
                  }
                  v.stopWithThread(false);


               }


            }



         }


         // This is a new local set rather than a clone, so the field keeps the grid baseline. It
         // only hides the frames other than the selected one's and positions the selected frame
         // and the panel.
         ConstraintSet constraintSet = new ConstraintSet();
         for(FrameLayout cadre : frames){
            if(parent.getId() != cadre.getId()){
               constraintSet.setVisibility(cadre.getId(),View.GONE);
            }
         }

         // The orientation chooses between two layouts: in portrait, a 16:9 video sits above a
         // fixed-height panel; in landscape, both fill the page.
         if(NotificationHelper.getOrientation(getContext()) == Orientation.PORTRAIT){
            applyPortraitConstraints(parent,constraintSet);
         } else{
            applyLandscapeConstraints(parent,constraintSet);
         }
         rootLayout.setBackgroundResource(R.color.black);
         constraintSet.applyTo(rootLayout);

      }



   }

   // sides passed to connect: 1 left, 2 right, 3 top, 4 bottom; target 0 is the parent
   private void applyPortraitConstraints(FrameLayout parent,ConstraintSet constraintSet){

      // In portrait, the frame takes the full width at a 16:9 ratio, with its top at the parent's
      // top and its bottom at the panel's top. The panel has a fixed height and is pinned to the
      // bottom and both sides.
      constraintSet.setDimensionRatio(parent.getId(), getResources().getString(R.string.ratio_16_9));
      constraintSet.constrainWidth(parent.getId(), 0);
      constraintSet.constrainHeight(parent.getId(), 0);
      constraintSet.connect(parent.getId(), 3, 0, 3);
      constraintSet.connect(parent.getId(), 4,R.id.panneau_controle, 3);
      constraintSet.connect(parent.getId(), 1,0, 1);
      constraintSet.connect(parent.getId(), 2,0, 2);


      constraintSet.constrainWidth(R.id.panneau_controle, 0);
      constraintSet.constrainHeight(R.id.panneau_controle, getResources().getDimensionPixelSize(R.dimen.height_panneau_controle));
      constraintSet.connect(R.id.panneau_controle, 2, 0, 2);
      constraintSet.connect(R.id.panneau_controle, 1, 0, 1);
      constraintSet.connect(R.id.panneau_controle, 4, 0, 4);

   }


   /**
    * In landscape, the frame and the panel are both stretched to every parent edge: the frame's
    * bottom meets the panel's bottom, which is pinned to the parent. The panel therefore covers
    * the video.
    */
   private void applyLandscapeConstraints(FrameLayout parent,ConstraintSet constraintSet){

      constraintSet.constrainWidth(parent.getId(), 0);
      constraintSet.constrainHeight(parent.getId(), 0);
      constraintSet.connect(parent.getId(), 3, 0, 3);
      constraintSet.connect(parent.getId(), 4,R.id.panneau_controle, 4);
      constraintSet.connect(parent.getId(), 1,0, 1);
      constraintSet.connect(parent.getId(), 2,0, 2);


      constraintSet.constrainWidth(R.id.panneau_controle, 0);
      constraintSet.constrainHeight(R.id.panneau_controle, 0);
      constraintSet.connect(R.id.panneau_controle, 2, 0, 2);
      constraintSet.connect(R.id.panneau_controle, 1, 0, 1);
      constraintSet.connect(R.id.panneau_controle, 4, 0, 4);
      constraintSet.connect(R.id.panneau_controle, 3, 0, 3);


   }


   /**
    * Touch and visibility events reach the panel only once it exists; before that they are
    * dropped.
    */
   public void dispatchEvent(int visibility,int event){

      if(controlPanel != null){
         controlPanel.onVisibilityTouch(visibility,event);
      }
   }

   /**
    * This and the other lifecycle hooks below each forward to one ControlPanel method, and they do
    * nothing while the panel has not been built, as on a TV or in the first 1.5 s.
    */
   public void onResume() {
      if(controlPanel != null){
         controlPanel.restoreDefaultMode();
      }

   }


   public void onPause(){
      if(controlPanel != null){
         controlPanel.requestSnapshot();
      }
   }
   public void onStart(){
      if(controlPanel != null){
         controlPanel.requestCapture();
      }
   }
   public void onStop(){
      if(controlPanel != null){
         controlPanel.toggleMicrophone();
      }
   }
   public void onDestroy(){
      if(controlPanel != null){
         controlPanel.requestMicrophonePermission();
      }
   }

   public void onLowMemory(){
      if(controlPanel != null){
         controlPanel.animateBackground();
      }
   }


   /**
    * For picture-in-picture, the panel becomes INVISIBLE, so it keeps its space. The selected
    * channel's texture view is made non-opaque.
    */
   public void maskUiForPip(){
      AppUtils.logInfo("masquerUI_pour_PIP");

      if(controlPanel != null){
         findViewById(R.id.panneau_controle).setVisibility(View.INVISIBLE);
      }
      // Without a selected channel there is no view to adjust, so only the panel is hidden.
      if(PtzGlobalState.companion.getSelectedChannel() == null) return;
      MyDallevoScreenView view = (MyDallevoScreenView) ScreenViewCache.getOrCreateScreenView(getContext(), PtzGlobalState.companion.getSelectedChannel());
      if(view != null && view.getVideoView() instanceof MyTextureView){
         ((MyTextureView)view.getVideoView()).setOpaque(false);
      }
   }

   /**
    * This reverses the texture change from maskUiForPip by making the selected channel's texture
    * view opaque again.
    */
   public void showUiForPip(){
      AppUtils.logInfo("afficherUI_pour_PIP");
      if(PtzGlobalState.companion.getSelectedChannel() == null) return;
      MyDallevoScreenView view = (MyDallevoScreenView) ScreenViewCache.getOrCreateScreenView(getContext(), PtzGlobalState.companion.getSelectedChannel());
      if(view != null && view.getVideoView() instanceof MyTextureView){
         ((MyTextureView)view.getVideoView()).setOpaque(true);
      }
   }
}
