/*
 * Base for the image screens. It wires the shared action bar: the title comes from the "title"
 * argument, the back button forwards to the activity's back handling, and the forward button's
 * icon comes from "rightButtonResourceId" while a tap on it calls completeImageProcessing. It also
 * keeps the AsyncTasks that subclasses start through startAsyncTask, so onDestroy can cancel all
 * of them at once; subclasses drop finished tasks with removeAsyncTask.
 */
package net.quamefen.social.androidplugin.image;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collection;
import java.util.LinkedList;

import net.quamefen.selfiego.plugin.R;

public abstract class BaseImageFragment extends Fragment
{
    /**
     * Tasks started through startAsyncTask and not yet removed; onDestroy cancels and clears them.
     */
    private final Collection<AsyncTask> mAsyncTasks = new LinkedList<AsyncTask>();

    @Override
    public void onViewCreated (View view, @Nullable Bundle savedInstanceState)
    {
        ((TextView) view.findViewById(R.id.actionbar_title)).setText(getArguments().getString("title"));

        view.findViewById(R.id.actionbar_back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                getActivity().onBackPressed();
            }
        });

        ImageView forwardBtn = (ImageView) view.findViewById(R.id.actionbar_forward);
        forwardBtn.setImageResource(getArguments().getInt("rightButtonResourceId"));
        forwardBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                completeImageProcessing();
            }
        });
    }

    @Override
    public void onDestroy ()
    {
        // cancel(true) may interrupt a task that is running; AsyncTask then calls the task's
        // cancelled path instead of its completion path.
        for (AsyncTask asyncTask : mAsyncTasks)
        {
            asyncTask.cancel(true);
        }

        mAsyncTasks.clear();

        super.onDestroy();
    }

    protected <Params, Progress, Result> void startAsyncTask (AsyncTask<Params, Progress, Result> asyncTask, Params... params)
    {
        mAsyncTasks.add(asyncTask);

        // THREAD_POOL_EXECUTOR lets tasks run in parallel instead of queuing on AsyncTask's
        // default serial executor.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    protected void removeAsyncTask (AsyncTask asyncTask)
    {
        mAsyncTasks.remove(asyncTask);
    }

    /**
     * Requires the host activity to implement ImageEditorPlugin.ImageEditorPluginDelegate.
     */
    protected void showProgressbar ()
    {
        ((ImageEditorPlugin.ImageEditorPluginDelegate)getActivity()).getImageEditorPlugin().showProgressbar();
    }

    protected abstract void completeImageProcessing ();
}
