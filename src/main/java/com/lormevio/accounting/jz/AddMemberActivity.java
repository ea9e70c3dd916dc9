/*
 * Adds a new member or edits an existing one, chosen by whether the intent carries a Member extra.
 * initViews caps the name at 5 characters and redraws a letter avatar when the first character
 * changes. It then selects the member's colour in a grid and replays a click on it so the preview
 * circle is painted. saveMember stores the name and a "#RRGGBB" colour through MemberDao, then
 * posts a MemberSelection to the settings object and closes the screen.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ColorCardAdapter;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.model.MemberSelection;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.MemberDao;
import com.lormevio.accounting.ui.ClearEditText;
import com.lormevio.accounting.ui.LetterAvatarDrawable;
import com.lormevio.accounting.util.Utility2;

import java.util.UUID;

public class AddMemberActivity extends BaseActivity {


    private static final String EXTRA_MEMBER = "PARAM_MEMBER";
    private ClearEditText nameEdit;
    private Member member;
    private boolean isEditMode;
    private ImageView colorPreview;

    private ColorCardAdapter colorAdapter;

    public static Intent createIntent(Context context, @Nullable Member member) {
        Intent intent = new Intent(context, AddMemberActivity.class);
        if (member != null) {
            intent.putExtra(EXTRA_MEMBER, member);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_member);
        Member inputMember = getIntent().getParcelableExtra(EXTRA_MEMBER);
        if (inputMember != null) {
            isEditMode = true;
            member = inputMember;
        } else {
            isEditMode = false;
            // A new member gets a random UUID id, the current user and state 1.
            member = new Member(UUID.randomUUID().toString());
            member.setUser(JZApp.loadCurrentUser());
            member.setState(1);
        }
        initViews();
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(isEditMode ? "修改成员" : "添加成员");
        colorPreview = (ImageView) findViewById(R.id.member_color);
        nameEdit = (ClearEditText) findViewById(R.id.member_name);
        nameEdit.addTextChangedListener(new TextWatcher() {
            // First character of the last text the avatar was drawn for. It is null when nothing
            // has been drawn or the text became empty.
            Character lastChar;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Truncating with setText runs this watcher again on the 5-character text, which
                // passes the check, so the recursion stops after one level.
                if (s.length() > 5) {
                    showToastDebounced("只能输入5个字哦");
                    nameEdit.setText(s.subSequence(0, 5));
                    nameEdit.setSelection(5);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The avatar is redrawn only when the first character changes or the text turns
                // empty. Typing "张三" draws once for '张', and adding '三' does not redraw.
                if (s.length() > 0) {
                    char curChar = s.charAt(0);
                    if (lastChar == null || lastChar != curChar) {
                        updatePreview(s.toString());
                        lastChar = curChar;
                    }
                } else {
                    if (lastChar != null) {
                        updatePreview(s.toString());
                        lastChar = null;
                    }
                }
            }
        });
        // Setting the stored name fires the watcher, which draws the initial avatar. An empty name
        // draws nothing, because lastChar starts null.
        nameEdit.setText(member.getName());
        nameEdit.setSelection(nameEdit.length());

        GridView selectColorList = (GridView) findViewById(R.id.member_color_list);
        colorAdapter = new ColorCardAdapter(this, R.array.card_colors);
        selectColorList.setAdapter(colorAdapter);
        selectColorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                colorAdapter.setSelectedIndex(position);
                GradientDrawable selectColor = new GradientDrawable();
                selectColor.setShape(GradientDrawable.OVAL);
                selectColor.setColor(colorAdapter.getSelectedColor());
                colorPreview.setBackgroundDrawable(selectColor);
            }
        });

        // Stored colours may lack the leading '#', which parseColor needs, so it is added first.
        // An empty colour passes 0 to selectColor instead.
        String colorStr = member.getColor();
        if (TextUtils.isEmpty(colorStr)) {
            colorAdapter.selectColor(0);
        } else {
            if (!colorStr.startsWith("#")) {
                colorStr = "#" + colorStr;
            }
            int color = Color.parseColor(colorStr);
            colorAdapter.selectColor(color);
        }
        // A simulated click on the selected cell runs the item listener above, painting the oval
        // preview without any real tap.
        selectColorList.performItemClick(selectColorList, colorAdapter.getSelectedIndex(), colorAdapter.getSelectedIndex());
        findViewById(R.id.member_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveMember();
            }
        });
    }

    private void updatePreview(String name) {
        LetterAvatarDrawable drawable = new LetterAvatarDrawable(name, Color.WHITE);
        drawable.setTextSize(Utility2.dpToPx(this, 18));
        colorPreview.setImageDrawable(drawable);
    }

    private void saveMember() {
        String nameStr = nameEdit.getText().toString();
        if (TextUtils.isEmpty(nameStr)) {
            nameEdit.setError("请输入成员名称");
            showToastDebounced("请输入成员名称");
            return;
        }
        member.setName(nameStr);
        int color = colorAdapter.getSelectedColor();
        // Masking with 0xFFFFFF drops the alpha byte. For example, 0xFFFC6EAC becomes "#FC6EAC".
        String colorStr = String.format("#%06X", (0xFFFFFF & color));
        member.setColor(colorStr);
        MemberDao memberDao = DaoManager2.getInstance().getMemberDao();
        addDisposable((isEditMode ? memberDao.updateMember(this, member) : memberDao.addMember(this, member))
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        // Listeners get the saved member with 1 for an edit or 0 for an add. The
                        // screen closes only after the DAO succeeds.
                        JZApp.getSettings().post(new MemberSelection(member, isEditMode ? 1 : 0));
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToastDebounced("添加成员失败：" + throwable.getMessage());
                        logger.d("addMember failed!", throwable);
                    }
                }));
    }
}
