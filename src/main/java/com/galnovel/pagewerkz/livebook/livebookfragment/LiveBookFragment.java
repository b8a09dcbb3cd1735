package com.galnovel.pagewerkz.livebook.livebookfragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnovel.pagewerkz.R;

/**
 * The live-book tab: the books of the teacher's classes. The list stays empty until job 24.
 */
public class LiveBookFragment extends Fragment {

    public LiveBookFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_live_book, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.rvLiveBooks);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        return rootView;
    }
}
