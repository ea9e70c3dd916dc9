/*
 * Lists the current user's expense projects and lets the user open one for editing, add a new one
 * or delete one. The activity loads projects from the expense project service into ProjectAdapter.
 * It reloads whenever a ChargeChangedEvent2 of type 1 arrives on the app event bus. The adapter
 * posts that event itself after a delete, so the list refreshes through the bus rather than by
 * direct calls. The toolbar delete button toggles an edit mode that shows a delete icon on each
 * project row.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.event.ChargeChangedEvent2;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.utils.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class EPManageActivity extends BaseActivity {

    private ProjectAdapter adapter;
    /**
     * Mirrors the adapter's showDelete flag. The delete button flips both together and relabels
     * itself.
     */
    private boolean editMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ep_manage);
        initViews();
        loadProjects();
        addDisposable(JZApp.getEBus().toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        if (o instanceof ChargeChangedEvent2) {
                            ChargeChangedEvent2 changedEvent2 = (ChargeChangedEvent2) o;
                            // Only type 1 triggers a reload, and that is the type the adapter
                            // posts after a successful delete.
                            if (changedEvent2.type == 1) {
                                loadProjects();
                            }
                        }
                    }
                }));
    }

    /**
     * Renders one row per project plus a trailing add row. It handles row clicks, deletion and the
     * delete confirmation itself, using the context it was built with.
     */
    private static class ProjectAdapter extends RecyclerView.Adapter {
        private final Context context;
        /**
         * Skin colors are read once when the adapter is created. A skin change afterwards does not
         * recolor rows until a new adapter is made.
         */
        private final int textSecondColor = com.skin.core.SkinManager.getInstance().getSkinConfig().getColor("skin_color_text_second");
        private final int textPrimaryColor = com.skin.core.SkinManager.getInstance().getSkinConfig().getColor("skin_color_text_primary");
        private List<ExpenseProject> projects = new ArrayList<>();
        /**
         * Index of the row that shows a check mark. The value -1 matches no row, so every project
         * row hides its check unless this is changed.
         */
        private int checkedPosition = -1;
        private boolean showDelete = false;

        public ProjectAdapter(Context context) {
            this.context = context;
        }

        /**
         * Copies into the adapter's own list rather than keeping the caller's. A null argument
         * leaves only the add row.
         */
        public void setProjects(List<ExpenseProject> projects) {
            this.projects.clear();
            if (projects != null) {
                this.projects.addAll(projects);
            }
            notifyDataSetChanged();
        }

        public void setEditMode(boolean editMode) {
            showDelete = editMode;
            notifyDataSetChanged();
        }

        public List<ExpenseProject> getProjects() {
            // Returns the live backing list, not a copy, so any change made through it bypasses
            // the adapter's notifications.
            return projects;
        }

        @Override
        public int getItemCount() {
            // The extra item is the add row at index projects.size().
            return projects.size() + 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because createItemHolder always builds a ProjectViewHolder and the
            // adapter uses a single view type.
            bindHolder((ProjectViewHolder) holder, position);
        }

        public ProjectViewHolder createItemHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_expense_item, parent, false);
            final ProjectViewHolder holder = new ProjectViewHolder(view);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = holder.getAdapterPosition();
                    // the trailing item adds a new project, others open it for editing
                    ExpenseProject expenseProject = null;
                    // A click on the add row, or one while getAdapterPosition returns -1 during an
                    // update, leaves expenseProject null. AddProjectActivity then starts with no
                    // project.
                    if (position >= 0 && position <= projects.size() - 1) {
                        // modify project
                        EventTracker.onEvent(context, "project_edit", "添加报销-项目编辑");
                        expenseProject = projects.get(position);
                    }
                    Intent intent = AddProjectActivity.createIntent(context, expenseProject);
                    context.startActivity(intent);
                }
            });

            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // delete project
                    int position = holder.getAdapterPosition();
                    // The upper bound excludes the add row, whose delete icon bindHolder keeps
                    // hidden.
                    if (position >= 0 && position < projects.size()) {
                        EventTracker.onEvent(context, "project_delete", "添加报销-项目删除");
                        ExpenseProject expenseProject = projects.get(position);
                        deleteProject(expenseProject);
                    }
                }
            });
            return holder;
        }

        /**
         * tryDeleteProject is tried first. A true result posts the type 1 event so the activity
         * reloads, while false leads to a confirmation dialog before a forced delete.
         */
        private void deleteProject(final ExpenseProject project) {
            DataManager.getInstance().getExpenseProjectService()
                    .tryDeleteProject(context, project)
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean deleted) throws Exception {
                            if (deleted) {
                                JZApp.getEBus().post(new ChargeChangedEvent2(1));
                            } else {
                                confirmDelete(project);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            new Logger().d("delete project failed ", throwable);
                        }
                    });
        }

        private void confirmDelete(final ExpenseProject project) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The message says the project still has expense records and asks whether to delete
            // anyway. Only the positive button proceeds; cancel just closes the dialog.
            builder.setMessage("此项目下尚有报销流水,是否确定删除?")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            doDelete(project);
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton("取消", null);
            builder.show();
        }

        private void doDelete(ExpenseProject project) {
            DataManager.getInstance().getExpenseProjectService()
                    .forceDeleteProject(context, project)
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) throws Exception {
                            // A positive count means rows were removed, so a delayed sync is
                            // scheduled and the reload event posted. A count of 0 changes nothing
                            // on screen.
                            if (integer > 0) {
                                JZApp.doDelaySync();
                                JZApp.getEBus().post(new ChargeChangedEvent2(1));
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            new Logger().d("delete project failed ", throwable);
                        }
                    });
        }

        public void bindHolder(ProjectViewHolder holder, int position) {
            int size = projects.size();
            // Position equal to size is the add row. It hides the date, check, delete icon and
            // divider and uses the secondary text color.
            if (position == size) {
                // add new
                holder.dateView.setVisibility(View.GONE);
                holder.nameView.setText("添加项目");
                holder.nameView.setTextColor(textSecondColor);
                holder.checkView.setVisibility(View.INVISIBLE);
                holder.iconView.setImageResource(R.drawable.ic_add);
                holder.deleteView.setVisibility(View.GONE);
                holder.divider.setVisibility(View.GONE);
            } else {
                // Project rows show the delete icon only in edit mode. The date line gets a suffix
                // meaning the project was established.
                holder.deleteView.setVisibility(showDelete ? View.VISIBLE : View.GONE);
                holder.iconView.setImageResource(R.drawable.ft_baoxiao);
                ExpenseProject project = projects.get(position);
                holder.nameView.setText(project.getpName());
                holder.nameView.setTextColor(textPrimaryColor);
                holder.checkView.setVisibility(position == checkedPosition ? View.VISIBLE : View.GONE);
                holder.divider.setVisibility(View.VISIBLE);
                holder.dateView.setVisibility(View.VISIBLE);
                holder.dateView.setText(DateUtils.formatDate(project.getpDate()) + "立项");
            }

        }

        static class ProjectViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;
            TextView dateView;
            ImageView checkView;
            ImageView iconView;
            ImageView deleteView;
            View divider;

            public ProjectViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.tv_name);
                checkView = itemView.findViewById(R.id.iv_check);
                iconView = itemView.findViewById(R.id.icon);
                deleteView = itemView.findViewById(R.id.item_delete);
                divider = itemView.findViewById(R.id.bottom_div);
                dateView = itemView.findViewById(R.id.date_p);
            }
        }
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_project);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ProjectAdapter(this);
        recyclerView.setAdapter(adapter);

        final TextView deleteButton = (TextView) findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips edit mode, updates the rows and toggles the button label between
                // done and delete.
                editMode = !editMode;
                adapter.setEditMode(editMode);
                deleteButton.setText(editMode ? "完成" : "删除");
            }
        });
    }

    /**
     * Load errors are only logged, so a failed load leaves the current rows in place, which at
     * first is just the add row.
     */
    private void loadProjects() {
        addDisposable(DataManager.getInstance()
                .getExpenseProjectService()
                .getProjects(this, JZApp.getCurrentUser().getUserId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<ExpenseProject>>() {
                    @Override
                    public void accept(List<ExpenseProject> projects) throws Exception {
                        adapter.setProjects(projects);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        new Logger().d("load projects failed ", throwable);
                    }
                }));
    }


}
