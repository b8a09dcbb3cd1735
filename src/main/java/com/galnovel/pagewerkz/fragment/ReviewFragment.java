/*
 * Lists student submissions for review, downloading each one's answer file before showing the
 * list. onCreateView stores the fragment in static fields, builds the views and calls InitReview,
 * which asks PageWerkzApp for awaiting students with this fragment as the callback. A "200" reply
 * leads to reading the submission list; the READ_SUBMISSIONS result is flattened into
 * downloadList, one entry per student submission, and each entry is downloaded or reported done.
 * Each DOWNLOAD_SUBMISSION result, success or failure, advances a shared counter until the last
 * one binds the stored list. The static members only work after onCreateView has run.
 */
package com.galnovel.pagewerkz.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;
import com.google.android.material.snackbar.Snackbar;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.activity.MainActivity;
import com.galnovel.pagewerkz.review.Review;
import com.galnovel.pagewerkz.review.ReviewAdapter;
import com.galnovel.pagewerkz.utils.Utality;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ReviewFragment extends Fragment implements CallBackAPI {

    /**
     * These are static so the static setAdapter and InitReview can reach the views. Each
     * onCreateView reassigns them, so they always point at the most recently created instance.
     */
    public static RecyclerView submission;
    public static MaterialProgressBar progressBar;
    public static ReviewAdapter mAdapter;
    /**
     * Rebuilt on every READ_SUBMISSIONS result as one flat JSON object per student submission.
     * That object carries both its assignment fields and its submission fields.
     */
    public JSONArray downloadList = new JSONArray();
    /**
     * Always this fragment, set in onCreateView. It is handed to every PageWerkzApp request so
     * that results arrive back in onSuccess and onFailure.
     */
    public static CallBackAPI callback;
    public static ReviewFragment root;
    private View rootView;

    private RelativeLayout rootReview;
    private Button btnDownloadAll,btnCollapse;
    public static TextView txtDownloading;
    public static ArrayList<Review> subList = new ArrayList<>();
    private Timer timer = null;
    private TimerTask timerTask = null;

    /**
     * totalSubmit is the size of downloadList for the current pass. currentSubmit is the
     * zero-based index of the download still awaited, and submitFinish zeroes both.
     */
    public static int SUBMIT_COUNT = 0,SUBMISSION_SIZE=0,
            totalSubmit = 0, currentSubmit = 0;
    private TextView txtTitle,txtTotalCount;

    SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy hh:mm:ss aa");

    public ReviewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onStart(String content, CallBackSource callBackSource) {

    }

    @Override
    public void onProgress(long downloaded, long total, String content, CallBackSource callBackSource) {

    }

    @Override
    public void onSuccess(String content, CallBackSource callBackSource) {

        // Only a reply of exactly "200" goes on to fetch the submission list; any other reply ends
        // the chain here.
        if (callBackSource == CallBackSource.AWAITING) {

            if (content.equals("200")) {
                PageWerkzApp.readSubmissions(callback);
            }

        }
        else if (callBackSource == CallBackSource.DOWNLOAD_SUBMISSION && isAdded()){

            // Each submission's completion moves currentSubmit on by one, and the last one
            // triggers the finish. With totalSubmit 3, the first two callbacks raise currentSubmit
            // to 1 and then 2. The third sees 3 == 2 + 1 and binds the offline list. Nothing here
            // runs once the fragment is detached (getString needs its context); the next read of
            // the submissions starts the count again.
            if (totalSubmit == currentSubmit + 1) {

                // Counters are reset before binding, so a later pass starts from zero.
                submitFinish();
                progressBar.setVisibility(View.INVISIBLE);
                // The list shown is rebuilt from readSubmissionsOffline, not from downloadList, so
                // it also holds submissions fetched on earlier passes.
                subList = PageWerkzApp.readSubmissionsOffline();
                txtDownloading.setVisibility(View.INVISIBLE);
                bindSubmission(subList);

            }
            else {

                currentSubmit++;

                // Shows a one-based position: once currentSubmit reaches 1 with totalSubmit 3, the
                // text ends "(2 of 3)".
                txtDownloading.setText(String.format(getString(R.string.str_downloading) + "(%d of %d)", currentSubmit + 1, totalSubmit));

            }
        }
        else if(callBackSource==CallBackSource.READ_SUBMISSIONS) {

            // The branch needs the fragment to be attached, because getString and the views are
            // used throughout.
            if(isAdded()) {

                // The button text is two spans: a black first line and a grey "last checked" line.
                // In the save time, "am" and "pm" are uppercased, so "10:05 am" becomes "10:05
                // AM".
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                String initial = getString(R.string.str_check_and_download) + "\n";
                SpannableString initialText = new SpannableString(initial);
                initialText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, initial.length(), 0);
                ssb.append(initialText);
                String lastchecked = getString(R.string.str_lastchecked) + " " + PageWerkzApp.getSubmissionSaveTime().replace("am", "AM").replace("pm", "PM");
                SpannableString lastCheckText = new SpannableString(lastchecked);
                lastCheckText.setSpan(new ForegroundColorSpan(Color.parseColor("#A4AAB3")), 0, lastchecked.length(), 0);
                ssb.append(lastCheckText);

                btnDownloadAll.setText(ssb, TextView.BufferType.SPANNABLE);

                try {
                    // The content must be a JSON array of assignment objects. A missing
                    // assignment-level key throws and lands in the outer catch, abandoning the
                    // whole pass.
                    JSONArray downloadArray = new JSONArray(content);

                    // With no assignments, downloadList stays empty, so the loop below is skipped
                    // and the block at the end binds the stored list.
                    if (downloadArray.length() <= 0) {
                        downloadList = new JSONArray();
                        txtDownloading.setText("No Submissions have been Submitted");
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                    else {
                        // Flattening works per student. An assignment with two submissions yields
                        // two entries, each copying the 11 assignment fields plus 8 fields of its
                        // own submission.
                        downloadList = new JSONArray();

                        for (int i = 0; i < downloadArray.length(); i++) {

                            String idAssignment = downloadArray.getJSONObject(i).getString("idAssignment");
                            String idClass = downloadArray.getJSONObject(i).getString("idClass");
                            String classname = downloadArray.getJSONObject(i).getString("classname");
                            String color = downloadArray.getJSONObject(i).getString("color");
                            String idActivity = downloadArray.getJSONObject(i).getString("idActivity");
                            String activityName = downloadArray.getJSONObject(i).getString("activityName");
                            String dueDate = downloadArray.getJSONObject(i).getString("dueDate");
                            String closeDate = downloadArray.getJSONObject(i).getString("closeDate");
                            String idBook = downloadArray.getJSONObject(i).getString("idBook");
                            String zip = downloadArray.getJSONObject(i).getString("zip");
                            String bookname = downloadArray.getJSONObject(i).getString("bookname");
                            String submissions = downloadArray.getJSONObject(i).getString("submissions");
                            // The submissions value is read as a string and parsed again as an
                            // array.
                            JSONArray submitJArr = new JSONArray(submissions);

                            Timber.e("WHOLE OBJ " + downloadArray.getJSONObject(i).toString());
                            Timber.i("ID ASSIGNMENT " + idAssignment, "CHILD COUNT " + submitJArr.length());

                            if (submitJArr.length() > 0) {

                                for (int j = 0; j < submitJArr.length(); j++) {

                                    JSONObject submitjobj = new JSONObject();

                                    // A submission with a malformed field is skipped, not added to the list
                                    try {

                                        submitjobj.put("idAssignment", idAssignment);
                                        submitjobj.put("idClass", idClass);
                                        submitjobj.put("classname", classname);
                                        submitjobj.put("color", color);
                                        submitjobj.put("idActivity", idActivity);
                                        submitjobj.put("activityName", activityName);
                                        submitjobj.put("dueDate", dueDate);
                                        submitjobj.put("closeDate", closeDate);
                                        submitjobj.put("idBook", idBook);
                                        submitjobj.put("zip", zip);
                                        submitjobj.put("bookname", bookname);
                                        submitjobj.put("idUser", submitJArr.getJSONObject(j).getString("idUser"));
                                        submitjobj.put("studentname", submitJArr.getJSONObject(j).getString("studentname"));
                                        submitjobj.put("submittedDate", submitJArr.getJSONObject(j).getString("submittedDate"));
                                        submitjobj.put("idSubmission", submitJArr.getJSONObject(j).getString("idSubmission"));
                                        submitjobj.put("base", submitJArr.getJSONObject(j).getString("base"));
                                        submitjobj.put("score", submitJArr.getJSONObject(j).getString("score"));
                                        // Stored as the text "true" or "false", which the
                                        // comparison further down relies on.
                                        submitjobj.put("feedback", String.valueOf(submitJArr.getJSONObject(j).getBoolean("feedback")));
                                        submitjobj.put("url", submitJArr.getJSONObject(j).getString("url"));

                                        downloadList.put(submitjobj);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }

                            }
                        }

                        // Counts only entries that parsed. Two assignments holding 3 and 0
                        // submissions give totalSubmit 3.
                        totalSubmit = downloadList.length();

                        Timber.e("CHECKKK SYNCCC" + PageWerkzApp.totalSync);

                        currentSubmit = 0;

                        txtDownloading.setText(String.format(getString(R.string.str_downloading) + "(%d of %d)", currentSubmit + 1, totalSubmit));
                    }

                    // Each entry must yield one DOWNLOAD_SUBMISSION completion for the counter to
                    // reach totalSubmit. The else branch reports one directly when no download is
                    // started.
                    for (int i = 0; i < downloadList.length(); i++) {

                        String idSubmission = downloadList.getJSONObject(i).getString("idSubmission");
                        String idActivity = downloadList.getJSONObject(i).getString("idActivity");
                        String base = downloadList.getJSONObject(i).getString("base");
                        String score = downloadList.getJSONObject(i).getString("score");
                        String feedback = downloadList.getJSONObject(i).getString("feedback");
                        String idAssignment = downloadList.getJSONObject(i).getString("idAssignment");
                        String closeDate = downloadList.getJSONObject(i).getString("closeDate");
                        // The path is built as sync dir + zip / user id / Grading / student idUser
                        // / Answers_<IDACTIVITY>.db, with the sync dir and zip joined without a
                        // separator. An idActivity of "a1b" gives Answers_A1B.db.
                        File f = new File( PageWerkzApp.getSyncDir()+ downloadList.getJSONObject(i).getString("zip") + File.separator + PageWerkzApp.getUserID() + File.separator + "Grading" + File.separator + downloadList.getJSONObject(i).getString("idUser") + File.separator + "Answers_" + idActivity.toUpperCase() + ".db");
                        int isSubmitdb = PageWerkzApp.isSubmitinDB(idSubmission, idActivity);

                        Timber.e("FILE " + f.getAbsolutePath());
                        Timber.e("idSubmission " + idSubmission, "IN DB " + isSubmitdb + f.exists());
                        Timber.e("FILE CHECK " + !f.exists() + "");

                        Timber.e("CHECK COND " + (isSubmitdb == 0 || !f.exists()));

                        // A fresh download happens when the submission is not recorded (0) or its
                        // answer file is absent. Otherwise the entry counts as already done.
                        if (isSubmitdb == 0 || (!f.exists())) {
                            Timber.e("THIS IS NEWDOWNLOAD AGAIN");
                            PageWerkzApp.downloadSubmission(downloadList.getJSONObject(i), callback,i);
                        }
                        else {
                            Timber.e("THIS IS ALREADYDOWNLOADED");
                            // The whole downloadList is passed on every already-downloaded entry,
                            // not just the current one.
                            PageWerkzApp.updateDueDate(downloadList);
                            callback.onSuccess("", CallBackSource.DOWNLOAD_SUBMISSION);
                        }
                        // Base and score are copied only when three conditions hold: the server
                        // reports feedback, the submission is recorded (1), and the local feedback
                        // flag is still "false".
                        if (feedback.equals("true") && isSubmitdb == 1 && PageWerkzApp.getFeedbackFlag(idSubmission, idActivity).equals("false")) {
                            Timber.i(idSubmission, base + "///" + score);
                            PageWerkzApp.updateBaseScore(idSubmission, base, score);
                            if (mAdapter != null) {
                                mAdapter.notifyDataSetChanged();
                            }
                        }

                        // getString returns the text "null" for a JSON null, so that text is what
                        // marks an absent close date.
                        if(!closeDate.equals("null")){
                            PageWerkzApp.updateCloseDate(idAssignment,closeDate);
                        }
                    }

                    // Nothing was queued, so no download callback will bind the list; it is bound
                    // here instead.
                    if (downloadList.length() == 0) {
                        progressBar.setVisibility(View.INVISIBLE);
                        txtDownloading.setVisibility(View.INVISIBLE);
                        subList.clear();
                        subList = PageWerkzApp.readSubmissionsOffline();
                        bindSubmission(subList);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // This is a separate if, not part of the chain above, so it is tested after whichever
        // branch ran.
        if(callBackSource==CallBackSource.UPLOAD_FEEDBACK){
            setAdapter();
        }
    }

    @Override
    public void onFailure(String content, CallBackSource callBackSource) {
        // A failed submission still counts, so the last one binds the list.
        if (callBackSource == CallBackSource.DOWNLOAD_SUBMISSION) {
            downloadError();
            onSuccess(content, callBackSource);
        }
    }

    @Override
    public void onScrollTop(CallBackSource callBackSource) {

    }

    @Override
    public void onScrollBottom(CallBackSource callBackSource) {

    }

    @Override
    public void onScroll(CallBackSource callBackSource) {

    }

    private void downloadError() {
        Toast.makeText(PageWerkzApp.getAppContext(),"SUBMIT DOWNLOAD UNSUCCESSFUL",Toast.LENGTH_LONG).show();
    }

    /**
     * Rebuilds the list from storage with a fresh adapter. If mAdapter is still null, the
     * exception is caught and nothing changes. The new adapter has no expand listener, so
     * lastExpandedPosition stops updating until bindSubmission runs again.
     */
    public static void setAdapter(){
        try	{
            mAdapter.clear();
            subList.clear();
            subList = PageWerkzApp.readSubmissionsOffline();
            mAdapter = new ReviewAdapter(root.getActivity(), subList);
            submission.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Hides the list and shows progress before the request. Without a network, the dialog appears
     * and the progress bar stays visible.
     */
    public static void InitReview(){

        submission.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        if (Utality.isNetworkAvailable()) {

            PageWerkzApp.getAwaitingStudents(callback);

        } else {

            showDialog(root.getActivity(), PageWerkzApp.getAppContext().getString(R.string.str_network_error_text));

        }

    }

    /**
     * Ends a download pass by zeroing both counters and restoring the plain downloading label.
     */
    public void submitFinish() {

        totalSubmit = 0;
        currentSubmit = 0;
        txtDownloading.setText(getString(R.string.str_downloading));

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.review_demo, container, false);
        rootReview = rootView.findViewById(R.id.rootReview);

        // Both must be set before InitReview, which uses callback and root.getActivity().
        root = this;
        callback = this;
        MainActivity.setStatusBarColor("#E0E0E0");

        // The logout check runs only when online and holding a non-empty token.
        if(Utality.isNetworkAvailable() && PageWerkzApp.getToken() != null && !PageWerkzApp.getToken().equalsIgnoreCase(""))
            Utality.checkForLogout();

        initUI();

        InitReview();

        catchEvents();

        return rootView;
    }

    private void catchEvents() {

        btnDownloadAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Utality.isNetworkAvailable()) {
                    submission.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    // A manual refresh skips the awaiting-students step and goes straight to
                    // READ_SUBMISSIONS.
                    PageWerkzApp.readSubmissions(callback);
                }
                else{
                    showDialog(getActivity(), getString(R.string.str_network_error_text));
                }
            }
        });

        btnCollapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value -1 means nothing has been expanded yet. Collapsing a parent does not
                // reset it, so this may collapse a parent that is already closed.
                if(lastExpandedPosition != -1)
                    mAdapter.collapseParent(lastExpandedPosition);
            }
        });
    }

    private void initUI() {

        submission = rootView.findViewById(R.id.submissionRecycler);
        submission.setLayoutManager(new LinearLayoutManager(root.getActivity()));
        progressBar = rootView.findViewById(R.id.progressReview);
        btnDownloadAll = rootView.findViewById(R.id.btnDownloadAllSub);
        btnCollapse = rootView.findViewById(R.id.btnCollapse);
        btnCollapse.setTypeface(PageWerkzApp.roboMedium);
        txtDownloading = rootView.findViewById(R.id.txtDownloading);
        txtDownloading.setTypeface(PageWerkzApp.roboLight);
        txtTitle = rootView.findViewById(R.id.reviewTitle);
        // Drops the last four characters of the string. bindSubmission later replaces this title
        // with a version that includes a count.
        txtTitle.setText(getString(R.string.str_reviewlite).substring(0, getString(R.string.str_reviewlite).length() - 4));
        txtTotalCount = rootView.findViewById(R.id.totalCount);

    }


    private int lastExpandedPosition = -1;

    /**
     * The OK button has an empty listener, so pressing it only closes the dialog.
     */
    public static void showDialog(Context context, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
        builder.setMessage(message);
        builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Makes the list visible and keeps at most one parent expanded at a time.
     */
    private void bindSubmission(final ArrayList<Review> submissions) {

        submission.setVisibility(View.VISIBLE);

        mAdapter = new ReviewAdapter(root.getActivity(), submissions);
        mAdapter.setExpandCollapseListener(new ExpandableRecyclerAdapter.ExpandCollapseListener() {
            @Override
            public void onParentExpanded(int parentPosition) {
                // Accordion rule: if parent 2 is open and parent 5 expands, parent 2 is collapsed
                // and 5 becomes the last expanded.
                if(lastExpandedPosition != -1 && parentPosition != lastExpandedPosition)
                    mAdapter.collapseParent(lastExpandedPosition);
                lastExpandedPosition = parentPosition;
                Timber.i("Parent "+parentPosition,"Expanded");
            }

            @Override
            public void onParentCollapsed(int parentPosition) {
                Timber.i("Parent "+parentPosition,"Collapsed");
            }
        });
        submission.setAdapter(mAdapter);

        // The total line counts parents, while the title counts children. Three parents with 2, 0
        // and 4 children show 3 active and "ReviewLite(6)".
        txtTotalCount.setText(String.format(getString(R.string.str_active_assignment),submissions.size()));
        int feedbackCount = 0;
        for(int i=0;i<submissions.size();i++){
            feedbackCount += submissions.get(i).getChildList().size();
        }
        txtTitle.setText(String.format("ReviewLite(%s)",feedbackCount));
    }

    /**
     * Shows a full-width red snackbar pinned to the top. The cast requires the snackbar view's
     * layout params to be FrameLayout params.
     */
    public void showSnack(String msg){
        Snackbar snack = Snackbar.make(rootReview, msg, Snackbar.LENGTH_LONG);
        View view = snack.getView();
        FrameLayout.LayoutParams params =(FrameLayout.LayoutParams)view.getLayoutParams();
        params.width= FrameLayout.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        view.setBackgroundColor(Color.parseColor("#fe003c"));
        view.setLayoutParams(params);
        snack.show();
    }

}
