/*
 * Edits one stored course, identified by the "IDCode" intent extra. onCreate loads the Course row
 * through LitePal, derives the theme color from its color index, and initViews fills up to six
 * time-section rows (day and section text, week text, address) from it. Each row's selected weeks
 * live in weekBits, which the week dialog, removeSection, both conflict checks and SaveCourseTask
 * all share, so that array must stay in step with the row texts on screen. Commit validates the
 * form, checks for overlaps within the form and against other courses' CourseItem rows, then
 * SaveCourseTask rewrites the Course and regenerates its CourseItems. The delete action runs
 * DeleteCourseTask after confirmation; saving finishes with result code 3 and deleting with 2.
 */
package com.quamevan.timetable.activity;

import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.quamevan.timetable.R;
import com.quamevan.timetable.dialog.TimeRangeDialog;
import com.quamevan.timetable.dialog.WeekDialog;
import com.quamevan.timetable.database.Course;
import com.quamevan.timetable.database.CourseItem;
import com.quamevan.timetable.other.CourseDataHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * Implements OnClickListener so that one onClick dispatches every row's day, week and delete views
 * as well as the add button.
 */
public class EditCourseActivity extends AppCompatActivity implements View.OnClickListener {
	private NestedScrollView scrollView;
	private AppBarLayout appBarLayout;
	private Toolbar toolbar;
	private RelativeLayout headerLayout;
	private CollapsingToolbarLayout collapsingLayout;
	private MaterialEditText subjectInput;
	private MaterialEditText teacherInput;
	private Button addTimeButton;
	private TextView dayText1, dayText2, dayText3, dayText4, dayText5, dayText6;
	private TextView headText;
	private TextView colorChoiceText;
	private RadioGroup colorRadioGroup;
	private MaterialEditText addrInput1, addrInput2, addrInput3, addrInput4, addrInput5, addrInput6;
	private Course course;
	private String courseId;
	/**
	 * Kept between 1 and 6: rows 1..sectionCount are visible, and every loop over rows uses it as
	 * the upper bound.
	 */
	private int sectionCount;// 课程时间段个数
	private int themeColor;
	/**
	 * Only hasFormConflict writes this flag; the commit handler reads the stored value instead of
	 * recomputing it.
	 */
	private boolean hasOverlap = false;// 表单课程是否重叠（不允许重叠时间）
	private Snackbar snackbar;
	/**
	 * Index 0..5 is row 1..6; each array holds 24 entries of 0 or 1 for weeks 1..24. The week
	 * dialog receives a row's array itself, and its listener then reads that array to build the
	 * label.
	 */
	private byte[][] weekBits = new byte[6][];// 每个时间段所选的周，用于dialog中的实时处理
	// 默认的时间，即1-17周，用于中途删除时的还原
	private byte[] defaultWeeks = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0};

	/**
	 * The query asks for at most one row, and only whether the list is empty matters.
	 */
	private List<CourseItem> conflictCourseItems;// 判断是否有冲突课程时使用

	/**
	 * Indexed by the course's color value 0..10; the same number is the suffix of the radio button
	 * id checked in initViews.
	 */
	private int[] colorResIds = {
			R.color.color0, R.color.color1, R.color.color2, R.color.color3, R.color.color4, R.color.color5,
			R.color.color6, R.color.color7, R.color.color8, R.color.color9, R.color.color10
	};

	/**
	 * 重写dispatchTouchEvent，用于点击snackbar外部时使其消失
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Runs on every ACTION_DOWN while the activity holds a snackbar; the event is always
		// passed on to super afterwards, so touches still reach the views.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && snackbar != null) {
			// 获取snackbar的view，判断点击位置
			Rect rect = new Rect();
			snackbar.getView().getHitRect(rect);
			// Only a touch outside the rectangle filled just above triggers the call below.
			if (!rect.contains((int) ev.getX(), (int) ev.getY())) {
				snackbar.dismiss();
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 点击课程时间,选择时间
	 *
	 * @param whichDay： 哪一个时间段
	 * @param time：     预设值
	 */
	private void showTimePicker(final int whichDay, String time) {
		int localDay, startTime, endTime;
		// Day texts have the form "<day> <start>-<end> 节", built by the listener below. For
		// example, "X 3-4 节" splits into ["X", "3-4", "节"], giving start 3 and end 4. The
		// placeholder text means nothing has been chosen yet, so the dialog opens at day 1,
		// sections 1 to 1.
		if (!time.equals("点击选择")) {
			String[] temp = time.split(" ");
			localDay = CourseDataHelper.parseDay(temp[0]);
			startTime = Integer.parseInt(temp[1].split("-")[0]);
			endTime = Integer.parseInt(temp[1].split("-")[1]);
		} else {
			localDay = 1;
			startTime = 1;
			endTime = 1;
		}
		TimeRangeDialog dialog = new TimeRangeDialog(this, localDay, startTime, endTime);
		dialog.show();

		dialog.setOnTimeRangeListener(new TimeRangeDialog.OnTimeRangeListener() {
			@Override
			public void onTimeRangeSelected(String dayText, String startTime, String endTime) {
				// getViewId resolves a row's view from a name prefix and the 1-based row number;
				// whichDay is captured as final for this callback.
				TextView temp = (TextView) findViewById(new CourseDataHelper().getViewId(
						EditCourseActivity.this, "edit_Day", whichDay));
				// hasFormConflict, hasDatabaseConflict and SaveCourseTask all split this exact
				// format on spaces and "-", so changing it breaks each of them.
				temp.setText(dayText + " " + startTime + "-" + endTime + " 节");
				temp.setTextColor(getResources().getColor(R.color.text));
				// 表单课程检查是否有重叠时间
				if (hasFormConflict()) {
					Toast.makeText(EditCourseActivity.this, "存在重叠的时间，请修改", Toast.LENGTH_SHORT).show();
					temp.setTextColor(getResources().getColor(R.color.red));
				}
			}
		});
	}

	/**
	 * 选择周dialog，以时间为依据
	 *
	 * @param whichWeek：第几个时间段
	 * @param text：          预设字符串
	 */
	private void showWeekPicker(final int whichWeek, String text) {
		// whichWeek is 1-based. The dialog gets this row's weekBits array and the row's day text,
		// which onClick passes in.
		final WeekDialog dialog = new WeekDialog(this, weekBits[whichWeek - 1], text);
		dialog.show();

		dialog.setOnWeekSelectedListener(new WeekDialog.OnWeekSelectedListener() {
			@Override
			public void onWeekSelected(String result) {
				StringBuffer stringBuffer = new StringBuffer();
				// An empty result means the dialog gave no summary, so the label lists the set
				// weeks instead: weeks 1, 3 and 5 become "1,3,5周". The trailing comma removal
				// relies on at least one week being set.
				if (TextUtils.isEmpty(result)) {
					// 根据所选的周生成文字
					for (int i = 0; i < 24; i++) {
						if (weekBits[whichWeek - 1][i] == 1) {
							stringBuffer.append(i + 1 + ",");
						}
					}
					stringBuffer.deleteCharAt(stringBuffer.length() - 1);
					stringBuffer.append("周");
				} else {
					stringBuffer.append(result);
				}
				((TextView) findViewById(new CourseDataHelper().getViewId(EditCourseActivity.this, "edit_Week", whichWeek)))
						.setText(stringBuffer);

				// 表单课程检查是否有重叠时间
				if (hasFormConflict()) {
					// Unlike the time picker, the else branch also resets the day text to the
					// normal color, because changing weeks alone can create or clear an overlap.
					Toast.makeText(EditCourseActivity.this, "存在重叠的时间，请修改", Toast.LENGTH_SHORT).show();
					((TextView) findViewById(new CourseDataHelper().getViewId(
							EditCourseActivity.this, "edit_Day", whichWeek)))
							.setTextColor(getResources().getColor(R.color.red));
				} else {
					((TextView) findViewById(new CourseDataHelper().getViewId(
							EditCourseActivity.this, "edit_Day", whichWeek)))
							.setTextColor(getResources().getColor(R.color.text));
				}
			}
		});
	}

	/**
	 * 删除中间某一时间段，删除的方法是将后面的数据覆盖其前面的，最后将最后的一个时间段
	 * 的布局数据还原以及隐藏
	 *
	 * @param whichTime：当前需要删除的时间段标号
	 */
	private void removeSection(int whichTime) {
		// A course keeps at least one row; row 1's delete view is hidden in that state anyway.
		if (sectionCount == 1) {
			return;
		}

		(findViewById(new CourseDataHelper().getViewId(EditCourseActivity.this, "edit_Time", sectionCount)))
				.setVisibility(View.GONE);

		// 数据赋值并覆盖
		for (int i = whichTime, j = i + 1; i <= sectionCount - 1; i++, j++) {
			// Shifts every later row up by one. With sectionCount 4 and whichTime 2, row 2 takes
			// row 3's data and row 3 takes row 4's; row 4 was already hidden above and is reset
			// below. Text colors are copied too, so a red overlap mark moves with its data.
			TextView week1 = (TextView) findViewById(new CourseDataHelper().getViewId(
					EditCourseActivity.this, "edit_Week", i));
			TextView week2 = (TextView) findViewById(new CourseDataHelper().getViewId(
					EditCourseActivity.this, "edit_Week", j));
			week1.setText(week2.getText().toString());
			week1.setTextColor(week2.getCurrentTextColor());

			TextView day1 = (TextView) findViewById(new CourseDataHelper().getViewId(
					EditCourseActivity.this, "edit_Day", i));
			TextView day2 = (TextView) findViewById(new CourseDataHelper().getViewId(
					EditCourseActivity.this, "edit_Day", j));
			day1.setText(day2.getText().toString());
			day1.setTextColor(day2.getCurrentTextColor());

			((MaterialEditText) findViewById(new CourseDataHelper().getViewId(
					EditCourseActivity.this, "edit_Addr", i)))
					.setText(((MaterialEditText) findViewById(new CourseDataHelper().getViewId(
							EditCourseActivity.this, "edit_Addr", j))).getText().toString());

			// Copies the next row's weeks into this row, keeping weekBits aligned with the texts
			// just moved.
			CourseDataHelper.copyBytes(weekBits[i - 1], weekBits[j - 1]);
		}

		// 将最后一个时间段还原至默认数据
		TextView week = (TextView) findViewById(new CourseDataHelper().getViewId(
				EditCourseActivity.this, "edit_Week", sectionCount));
		TextView day = (TextView) findViewById(new CourseDataHelper().getViewId(
				EditCourseActivity.this, "edit_Day", sectionCount));
		MaterialEditText address = (MaterialEditText) findViewById(new CourseDataHelper().getViewId(
				EditCourseActivity.this, "edit_Addr", sectionCount));
		// The freed last row gets the same defaults that initViews gives an unused row, so
		// addSection can show it again without further setup. The week text must match
		// defaultWeeks (weeks 1 to 17).
		week.setText("1 - 17 周");
		week.setTextColor(getResources().getColor(R.color.text));
		day.setText("点击选择");
		day.setTextColor(getResources().getColor(R.color.text));
		address.setText("空");
		CourseDataHelper.copyBytes(weekBits[sectionCount - 1], defaultWeeks);

		// The decrement comes after the copy loop and the reset, because both use the old count to
		// find the last row.
		--sectionCount;
		// Back to a single row, so row 1's delete view is hidden; addSection shows it again.
		if (sectionCount == 1) {
			((TextView) findViewById(new CourseDataHelper().getViewId(EditCourseActivity.this, "edit_Delete", 1)))
					.setVisibility(View.INVISIBLE);
		}
		// 删除后重新判断剩余时间段是否重叠
		hasFormConflict();
	}

	/**
	 * 初始化界面
	 */
	private void initViews() {
		// Requires course, themeColor and appBarLayout to be set already; onCreate does this
		// before calling here.
		subjectInput = (MaterialEditText) findViewById(R.id.editCourse_subject);
		teacherInput = (MaterialEditText) findViewById(R.id.editCourse_teacher);
		addTimeButton = (Button) findViewById(R.id.editCourse_addTime);
		headText = (TextView) findViewById(R.id.editCourse_head);
		colorChoiceText = (TextView) findViewById(R.id.editCourse_tv_color_choice);
		colorRadioGroup = (RadioGroup) findViewById(R.id.editCourse_rg_color);
		dayText1 = (TextView) findViewById(R.id.editCourse_Day_Time_1);
		dayText2 = (TextView) findViewById(R.id.editCourse_Day_Time_2);
		dayText3 = (TextView) findViewById(R.id.editCourse_Day_Time_3);
		dayText4 = (TextView) findViewById(R.id.editCourse_Day_Time_4);
		dayText5 = (TextView) findViewById(R.id.editCourse_Day_Time_5);
		dayText6 = (TextView) findViewById(R.id.editCourse_Day_Time_6);
		addrInput1 = (MaterialEditText) findViewById(R.id.editCourse_Addr_Time_1);
		addrInput2 = (MaterialEditText) findViewById(R.id.editCourse_Addr_Time_2);
		addrInput3 = (MaterialEditText) findViewById(R.id.editCourse_Addr_Time_3);
		addrInput4 = (MaterialEditText) findViewById(R.id.editCourse_Addr_Time_4);
		addrInput5 = (MaterialEditText) findViewById(R.id.editCourse_Addr_Time_5);
		addrInput6 = (MaterialEditText) findViewById(R.id.editCourse_Addr_Time_6);
		scrollView = (NestedScrollView) findViewById(R.id.editCourse_nestedScrollView);

		addTimeButton.setTextColor(themeColor);
		addTimeButton.setOnClickListener(this);
		appBarLayout.setBackgroundColor(themeColor);
		// Checks the radio button whose id name is "editCourse_rb_color" plus the color index,
		// e.g. index 3 → editCourse_rb_color3. At save the checked button's text is parsed back to
		// the index, so each label must be that number.
		colorRadioGroup.check(getResources().getIdentifier(
				"editCourse_rb_color" + course.getColor(),
				"id",
				getPackageName()));
		colorChoiceText.setTextColor(themeColor);
		headText.setText(course.getSubject());
		subjectInput.setPrimaryColor(themeColor);
		teacherInput.setPrimaryColor(themeColor);

		subjectInput.setText(course.getSubject());
		teacherInput.setText(course.getTeacher());
		sectionCount = course.getCount();
		if (sectionCount == 1) {
			((TextView) findViewById(new CourseDataHelper().getViewId(EditCourseActivity.this, "edit_Delete", 1)))
					.setVisibility(View.INVISIBLE);
		}
		// All six rows get listeners and theme colors, even hidden ones, so addSection and
		// removeSection only need to change visibility. Rows beyond the count keep the visibility
		// set in the layout.
		for (int i = 1; i <= 6; i++) {
			LinearLayout outer = (LinearLayout) findViewById(new CourseDataHelper().getViewId(
					EditCourseActivity.this, "edit_Time", i));
			TextView week = (TextView) findViewById(new CourseDataHelper().getViewId(
					EditCourseActivity.this, "edit_Week", i));
			TextView title = (TextView) findViewById(new CourseDataHelper().getViewId(
					EditCourseActivity.this, "edit_Title", i));
			TextView day = (TextView) findViewById(new CourseDataHelper().getViewId(
					EditCourseActivity.this, "edit_Day", i));
			MaterialEditText addr = (MaterialEditText) findViewById(new CourseDataHelper().getViewId(
					EditCourseActivity.this, "edit_Addr", i));
			TextView delete = (TextView) findViewById(new CourseDataHelper().getViewId(
					EditCourseActivity.this, "edit_Delete", i));

			delete.setTextColor(themeColor);
			addr.setPrimaryColor(themeColor);
			title.setTextColor(themeColor);
			delete.setOnClickListener(this);
			addr.setOnClickListener(this);
			day.setOnClickListener(this);
			week.setOnClickListener(this);

			if (i <= sectionCount) {
				outer.setVisibility(View.VISIBLE);
			}
		}

		// 若从数据库课程不为空的时候，读取当前课程的day然后显示
		if (course.getDay_1() != null) {
			dayText1.setText(course.getDay_1());
		}
		if (course.getDay_2() != null) {
			dayText2.setText(course.getDay_2());
		} else {
			dayText2.setText("点击选择");
		}
		if (course.getDay_3() != null) {
			dayText3.setText(course.getDay_3());
		} else {
			dayText3.setText("点击选择");
		}
		if (course.getDay_4() != null) {
			dayText4.setText(course.getDay_4());
		} else {
			dayText4.setText("点击选择");
		}
		if (course.getDay_5() != null) {
			dayText5.setText(course.getDay_5());
		} else {
			dayText5.setText("点击选择");
		}
		if (course.getDay_6() != null) {
			dayText6.setText(course.getDay_6());
		} else {
			dayText6.setText("点击选择");
		}

		// 读取课程中的address
		if (course.getAddress_1() != null) {
			addrInput1.setText(course.getAddress_1());
		}
		if (course.getAddress_2() != null) {
			addrInput2.setText(course.getAddress_2());
		}
		if (course.getAddress_3() != null) {
			addrInput3.setText(course.getAddress_3());
		}
		if (course.getAddress_4() != null) {
			addrInput4.setText(course.getAddress_4());
		}
		if (course.getAddress_5() != null) {
			addrInput5.setText(course.getAddress_5());
		}
		if (course.getAddress_6() != null) {
			addrInput6.setText(course.getAddress_6());
		}

		// Stored week strings are built from the 0/1 byte arrays at save time, so getBytes turns
		// them back into arrays. Rows past the count each get their own clone of defaultWeeks,
		// because copyBytes later writes into these arrays and rows must not share one.
		for (int i = 0; i < 6; i++) {
			if (i < course.getCount()) {
				switch (i) {
					case 0:
						weekBits[i] = course.getWeeks_1().getBytes();
						break;
					case 1:
						weekBits[i] = course.getWeeks_2().getBytes();
						break;
					case 2:
						weekBits[i] = course.getWeeks_3().getBytes();
						break;
					case 3:
						weekBits[i] = course.getWeeks_4().getBytes();
						break;
					case 4:
						weekBits[i] = course.getWeeks_5().getBytes();
						break;
					case 5:
						weekBits[i] = course.getWeeks_6().getBytes();
						break;
				}
			} else {
				weekBits[i] = defaultWeeks.clone();
			}
		}

		// Fills the week label of all six rows. formatWeeks may return a compact summary; when it
		// returns empty, the set weeks are listed instead, e.g. weeks 1, 2 and 5 become "1,2,5 周".
		for (int i = 0; i < 6; i++) {
			StringBuffer stringBuffer = new StringBuffer();
			String result = CourseDataHelper.formatWeeks(weekBits[i]);
			if (TextUtils.isEmpty(result)) {
				for (int j = 0; j < 24; j++) {
					if (weekBits[i][j] == 1) {
						stringBuffer.append(j + 1 + ",");
					}
				}
				stringBuffer.deleteCharAt(stringBuffer.length() - 1);
				stringBuffer.append(" 周");
			} else {
				stringBuffer.append(result);
			}

			((TextView) findViewById(new CourseDataHelper().getViewId(EditCourseActivity.this, "edit_Week", i + 1)))
					.setText(stringBuffer);
		}
	}

	// 检查在数据库中是否会出现重复
	private boolean hasDatabaseConflict() {
		// For each visible row with a chosen time and each week set in that row, the query looks
		// for a CourseItem of another course (IDCode != courseId) in the same week and on the same
		// day whose sections overlap start..end. That is one query per selected week.
		for (int i = 1; i <= sectionCount; i++) {
			String day_time = ((TextView) findViewById(new CourseDataHelper().getViewId(
					EditCourseActivity.this, "edit_Day", i)))
					.getText().toString();
			if (!"点击选择".equals(day_time)) {
				// 将约束条件处理成数据库接受的格式
				String[] temp = day_time.split(" ");
				// LitePal's where takes string arguments, so the parsed day and sections are
				// turned back into strings, e.g. 3 → "3".
				String localDay = CourseDataHelper.parseDay(temp[0]) + "";
				String startTime = Integer.parseInt(temp[1].split("-")[0]) + "";
				String endTime = Integer.parseInt(temp[1].split("-")[1]) + "";
				// 查找限制
				for (int j = 1; j <= 24; j++) {
					if (weekBits[i - 1][j - 1] == 1) {
						// The four OR clauses cover: a stored item begins inside the range, ends
						// inside it, contains it, or lies within it. For example, form sections
						// 3-4 against a stored 4-6 match the first clause, since 4 is within 3..4.
						conflictCourseItems = DataSupport.where(
										"IDCode!=? and week=? and day=? " +
												"and ((section_begin>=? and section_begin<=?) " +
												"or (section_end>=? and section_end<=?)" +
												"or (section_begin<=? and section_end>=?)" +
												"or (section_begin>=? and section_end<=?))",
										courseId, (j + ""), localDay,
										startTime, endTime, startTime, endTime,
										startTime, endTime, startTime, endTime)
								.limit(1).find(CourseItem.class);
						if (!conflictCourseItems.isEmpty()) {
							// Stops at the first hit; conflictCourseItems keeps that one row.
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * 表单中的课程时间是否出现重叠时间段
	 *
	 * @return ：true表示有重叠
	 */
	private boolean hasFormConflict() {
		// The flag is reset on every call, so fixing an overlap clears it. Each pair i<j is
		// compared once, and the days are compared as raw text rather than parsed.
		hasOverlap = false;
		for (int i = 1; i <= sectionCount; i++) {
			String day_time = ((TextView) findViewById(new CourseDataHelper().getViewId(
					EditCourseActivity.this, "edit_Day", i)))
					.getText().toString();
			if (!"点击选择".equals(day_time)) {
				String[] temp1 = day_time.split(" ");
				String localDay = temp1[0];
				int startTime = Integer.parseInt(temp1[1].split("-")[0]);
				int endTime = Integer.parseInt(temp1[1].split("-")[1]);
				for (int j = i + 1; j <= sectionCount; j++) {
					String day_time2 = ((TextView) findViewById(new CourseDataHelper().getViewId(
							EditCourseActivity.this, "edit_Day", j)))
							.getText().toString();
					if (!"点击选择".equals(day_time2)) {
						String[] temp2 = day_time2.split(" ");
						String localDay2 = temp2[0];
						int startTime2 = Integer.parseInt(temp2[1].split("-")[0]);
						int endTime2 = Integer.parseInt(temp2[1].split("-")[1]);

						// The same four overlap cases as the database query. For example, 1-2
						// against 2-3 matches because endTime 2 lies within 2..3.
						if (localDay.equals(localDay2)
								&& ((startTime >= startTime2 && startTime <= endTime2)
								|| (endTime >= startTime2 && endTime <= endTime2)
								|| (startTime <= startTime2 && endTime >= endTime2)
								|| (startTime >= startTime2 && endTime <= endTime2))) {
							// day相同且节数重叠，判断weekBits是否重叠
							for (int k = 1; k <= 24; k++) {
								// The sum is 2 only when both rows have week k set, so rows whose
								// sections overlap but share no week are allowed.
								if (weekBits[i - 1][k - 1] + weekBits[j - 1][k - 1] == 2) {
									hasOverlap = true;
									return true;
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * 添加一个时间段
	 */
	private void addSection() {
		// When going from one row to two, row 1's delete view becomes visible again.
		if (sectionCount == 1) {
			((TextView) findViewById(new CourseDataHelper().getViewId(EditCourseActivity.this, "edit_Delete", 1)))
					.setVisibility(View.VISIBLE);
		}

		// This method does not check the upper limit itself; onClick only calls it while
		// sectionCount <= 5, which keeps the count at 6 or below.
		++sectionCount;
		((LinearLayout) findViewById(new CourseDataHelper().getViewId(
				EditCourseActivity.this, "edit_Time", sectionCount))).setVisibility(View.VISIBLE);

		// Scrolls so that the newly shown row is in view.
		CourseDataHelper.scrollToBottom(scrollView, (LinearLayout) findViewById(R.id.editCourse_inner));
	}

	/**
	 * 时间、周数、删除时间段及添加时间段按钮的点击处理
	 */
	@Override
	public void onClick(View v) {
		// The number in each view id matches the row number passed on.
		switch (v.getId()) {
			case R.id.editCourse_Day_Time_1:
				showTimePicker(1, dayText1.getText().toString());
				break;
			case R.id.editCourse_Day_Time_2:
				showTimePicker(2, dayText2.getText().toString());
				break;
			case R.id.editCourse_Day_Time_3:
				showTimePicker(3, dayText3.getText().toString());
				break;
			case R.id.editCourse_Day_Time_4:
				showTimePicker(4, dayText4.getText().toString());
				break;
			case R.id.editCourse_Day_Time_5:
				showTimePicker(5, dayText5.getText().toString());
				break;
			case R.id.editCourse_Day_Time_6:
				showTimePicker(6, dayText6.getText().toString());
				break;

			case R.id.editCourse_Delete_Time_1:
				removeSection(1);
				break;
			case R.id.editCourse_Delete_Time_2:
				removeSection(2);
				break;
			case R.id.editCourse_Delete_Time_3:
				removeSection(3);
				break;
			case R.id.editCourse_Delete_Time_4:
				removeSection(4);
				break;
			case R.id.editCourse_Delete_Time_5:
				removeSection(5);
				break;
			case R.id.editCourse_Delete_Time_6:
				removeSection(6);
				break;

			// The week picker is given the row's day text, not its week text.
			case R.id.editCourse_Week_Time_1:
				showWeekPicker(1, dayText1.getText().toString());
				break;
			case R.id.editCourse_Week_Time_2:
				showWeekPicker(2, dayText2.getText().toString());
				break;
			case R.id.editCourse_Week_Time_3:
				showWeekPicker(3, dayText3.getText().toString());
				break;
			case R.id.editCourse_Week_Time_4:
				showWeekPicker(4, dayText4.getText().toString());
				break;
			case R.id.editCourse_Week_Time_5:
				showWeekPicker(5, dayText5.getText().toString());
				break;
			case R.id.editCourse_Week_Time_6:
				showWeekPicker(6, dayText6.getText().toString());
				break;

			case R.id.editCourse_addTime:
				// Six rows at most, matching the six weekBits arrays and the six layout rows.
				if (sectionCount <= 5) {
					addSection();
				}
				break;
		}
	}

	/**
	 * 点击提交，异步存储进数据库
	 * 步骤：
	 * 1、获得参数，包括：（1）subject、teacher（2）address、weeks、day*6（3）sectionCount
	 * 2、更新course参数
	 * 3、先将数据库CourseItem：IDCode = courseId 的数据全部删除
	 * 4、再根据weekBits与sectionCount循环生成CourseItem
	 */
	class SaveCourseTask extends AsyncTask<Void, Void, Void> {
		/**
		 * These fields are filled from the views in onPreExecute on the main thread.
		 * doInBackground uses them plus course, courseId, sectionCount and weekBits.
		 */
		private int colorIndex;
		private String subject, teacher;
		private String[] addresses = new String[6];
		private String[] days = new String[6];
		private Snackbar snackbar;

		/**
		 * 异步后台操作
		 */
		@Override
		protected Void doInBackground(Void... params) {
			// 更新course各个参数（注意，更新参数是绝对的，每个参数都必须设定）
			if (colorIndex == 0) {
				// LitePal's update skips fields that still hold their Java default value unless
				// they are named through setToDefault, so index 0 has to be written this way; the
				// same applies to every reset below.
				course.setToDefault("color");
			} else {
				course.setColor(colorIndex);
			}

			course.setCount(sectionCount);

			// The "空" placeholder or an empty field resets the column. Rows past sectionCount hold
			// null, which TextUtils.isEmpty treats as empty, so their addresses are reset too.
			if ("空".equals(addresses[0]) || TextUtils.isEmpty(addresses[0])) {
				course.setToDefault("address_1");
			} else {
				course.setAddress_1(addresses[0]);
			}
			if ("空".equals(addresses[1]) || TextUtils.isEmpty(addresses[1])) {
				course.setToDefault("address_2");
			} else {
				course.setAddress_2(addresses[1]);
			}
			if ("空".equals(addresses[2]) || TextUtils.isEmpty(addresses[2])) {
				course.setToDefault("address_3");
			} else {
				course.setAddress_3(addresses[2]);
			}
			if ("空".equals(addresses[3]) || TextUtils.isEmpty(addresses[3])) {
				course.setToDefault("address_4");
			} else {
				course.setAddress_4(addresses[3]);
			}
			if ("空".equals(addresses[4]) || TextUtils.isEmpty(addresses[4])) {
				course.setToDefault("address_5");
			} else {
				course.setAddress_5(addresses[4]);
			}
			if ("空".equals(addresses[5]) || TextUtils.isEmpty(addresses[5])) {
				course.setToDefault("address_6");
			} else {
				course.setAddress_6(addresses[5]);
			}

			// All six week strings are written, including the defaults of unused rows; initViews
			// reads them back with getBytes.
			course.setWeeks_1(new String(weekBits[0]));
			course.setWeeks_2(new String(weekBits[1]));
			course.setWeeks_3(new String(weekBits[2]));
			course.setWeeks_4(new String(weekBits[3]));
			course.setWeeks_5(new String(weekBits[4]));
			course.setWeeks_6(new String(weekBits[5]));

			// 设置day
			if (TextUtils.isEmpty(days[5])) {
				course.setToDefault("day_6");
			} else {
				course.setDay_6(days[5]);
			}
			if (TextUtils.isEmpty(days[4])) {
				course.setToDefault("day_5");
			} else {
				course.setDay_5(days[4]);
			}
			if (TextUtils.isEmpty(days[3])) {
				course.setToDefault("day_4");
			} else {
				course.setDay_4(days[3]);
			}
			if (TextUtils.isEmpty(days[2])) {
				course.setToDefault("day_3");
			} else {
				course.setDay_3(days[2]);
			}
			if (TextUtils.isEmpty(days[1])) {
				course.setToDefault("day_2");
			} else {
				course.setDay_2(days[1]);
			}
			if (TextUtils.isEmpty(days[0])) {
				course.setToDefault("day_1");
			} else {
				course.setDay_1(days[0]);
			}
			// Writes the changed fields to the Course row that carries this IDCode.
			course.updateAll("IDCode=?", courseId);

			// 先删除此IDCode相关的CourseItem
			DataSupport.deleteAll(CourseItem.class, "IDCode=?", courseId);

			// 生成CourseItem课程项目列，需要weeks、sectionCount、day、subject、address、IDCode
			for (int i = 0; i < sectionCount; i++) {
				// Creates one CourseItem per visible row per selected week. For example, a row
				// with weeks 1 to 17 and "X 3-4 节" creates 17 items, each with its own week,
				// sections 3 to 4 and position equal to the row number. Old items were deleted
				// first, so rows removed in the form leave nothing behind.
				for (int j = 1; j <= 24; j++) {
					if (weekBits[i][j - 1] == 1) {
						CourseItem item = new CourseItem();
						item.setSubject(subject);
						item.setTeacher(teacher);
						// addresses[i] is never null here, because i < sectionCount.
						if (!addresses[i].equals("空") && !TextUtils.isEmpty(addresses[i])) {
							item.setAddress(addresses[i]);
						}
						String[] temp = days[i].split(" ");
						int localDay = CourseDataHelper.parseDay(temp[0]);
						int startTime = Integer.parseInt(temp[1].split("-")[0]);
						int endTime = Integer.parseInt(temp[1].split("-")[1]);

						item.setWeek(j);
						item.setDay(localDay);
						item.setSection_begin(startTime);
						item.setSection_end(endTime);
						// The count is inclusive: sections 3 to 4 give a length of 2.
						item.setLength(endTime - startTime + 1);
						item.setColor(colorIndex);
						item.setIDCode(courseId);
						item.setPosition(i + 1);
						item.save();
					}
				}
			}

			// Called only after every write has finished.
			new CourseDataHelper().notifyCoursesChanged(EditCourseActivity.this);

			return null;
		}

		/**
		 * 异步任务结果操作
		 */
		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			if (snackbar != null) {
				snackbar.dismiss();
			}
			// Result code 3 tells the caller that the course was saved.
			setResult(3);
			finish();
		}

		/**
		 * 异步预操作
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// This snackbar belongs to the task and hides the activity's field, so
			// dispatchTouchEvent never acts on it.
			snackbar = Snackbar.make(subjectInput, "正在提交", Snackbar.LENGTH_INDEFINITE);
			snackbar.show();

			// Parses the checked radio button's label as the color index; a label that is not a
			// number makes parseInt throw.
			colorIndex = Integer.parseInt(((AppCompatRadioButton)
					findViewById(colorRadioGroup.getCheckedRadioButtonId())).getText().toString());
			subject = subjectInput.getText().toString();
			teacher = teacherInput.getText().toString();

			// Subject and teacher are set here on the main thread and written by updateAll in
			// doInBackground.
			course.setSubject(subject);
			course.setTeacher(teacher);

			for (int i = 0; i < 6; i++) {
				TextView day = (TextView) findViewById(new CourseDataHelper().getViewId(
						EditCourseActivity.this, "edit_Day", i + 1));
				MaterialEditText addr = (MaterialEditText) findViewById(new CourseDataHelper().getViewId(
						EditCourseActivity.this, "edit_Addr", i + 1));
				// 若存在删除操作，那么超过sectionCount的是要被赋为null的
				if (i + 1 <= sectionCount) {
					days[i] = day.getText().toString();
					addresses[i] = addr.getText().toString();
				} else {
					days[i] = null;
					addresses[i] = null;
				}
			}
		}
	}

	/**
	 * 删除操作
	 */
	class DeleteCourseTask extends AsyncTask<Void, Void, Void> {
		private Snackbar snackbar;

		@Override
		protected Void doInBackground(Void... params) {
			// Removes the Course row first, then every CourseItem with the same IDCode.
			course.delete();
			// 删除此IDCode相关的CourseItem
			DataSupport.deleteAll(CourseItem.class, "IDCode=?", courseId);
			new CourseDataHelper().notifyCoursesChanged(EditCourseActivity.this);
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			if (snackbar != null) {
				snackbar.dismiss();
			}
			// Result code 2 tells the caller that the course was deleted.
			setResult(2);
			finish();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			snackbar = Snackbar.make(subjectInput, "正在删除", Snackbar.LENGTH_INDEFINITE);
			snackbar.show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editcourse);
		com.jaeger.library.StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.colorPrimary));

		// The extra must match an existing Course; an empty lookup makes get(0) throw
		// IndexOutOfBoundsException.
		courseId = getIntent().getStringExtra("IDCode");
		course = DataSupport.where("IDCode=?", courseId).limit(1)
				.find(Course.class).get(0);

		// The stored color value indexes colorResIds, so it must lie between 0 and 10.
		themeColor = ContextCompat.getColor(this, colorResIds[course.getColor()]);
		com.jaeger.library.StatusBarUtil.setColor(this, themeColor);

		// Assigned before initViews, which sets its background color.
		appBarLayout = (AppBarLayout) findViewById(R.id.editCourse_appbar);
		toolbar = (Toolbar) findViewById(R.id.editCourse_toolbar);
		headerLayout = (RelativeLayout) findViewById(R.id.editCourse_headlayout);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.icon_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		collapsingLayout = (CollapsingToolbarLayout) findViewById(R.id.editCourse_collapsing);
		appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
				// The title appears only when the bar is fully collapsed, that is, when the offset
				// equals toolbar height minus header height. For example, a 600 px header and a
				// 168 px toolbar give an offset of -432. At any other offset a single space is
				// shown.
				if (verticalOffset == -headerLayout.getHeight() + toolbar.getHeight()) {
					collapsingLayout.setTitle("编辑课程");
					collapsingLayout.setCollapsedTitleTextColor(ContextCompat.getColor(
							getApplicationContext(), R.color.white));
				} else {
					collapsingLayout.setTitle(" ");
				}
			}
		});

		// Runs last because it needs course, themeColor and the app bar to be set.
		initViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.editcourse_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.btn_toolbar_delete:
				// Deleting needs a second tap on the action. The snackbar is kept in the field so
				// that an outside touch reaches it through dispatchTouchEvent.
				snackbar = Snackbar.make(subjectInput, "删除 " + course.getSubject() + " 所有课程", Snackbar.LENGTH_INDEFINITE)
						.setActionTextColor(getResources().getColor(R.color.colorPrimary))
						.setAction("确定", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								new DeleteCourseTask().execute();
							}
						});
				snackbar.show();
				break;

			case R.id.btn_toolbar_commit:
				// Checks run in this order: subject not empty, every visible row has a time, no
				// overlap within the form (using the stored flag), and no conflict with other
				// courses. Only then does the save task start. Each failure returns false without
				// calling super.
				String subject = subjectInput.getText().toString();
				if (subject == null || subject.length() <= 0) {
					Toast.makeText(EditCourseActivity.this, "课程名称还未输入", Toast.LENGTH_SHORT).show();
					return false;
				} else {
					for (int i = 1; i <= sectionCount; i++) {
						String day_time = ((TextView) findViewById(new CourseDataHelper().getViewId(
								EditCourseActivity.this, "edit_Day", i)))
								.getText().toString();
						if (day_time.equals("点击选择")) {
							Toast.makeText(EditCourseActivity.this, "上课时间还未选择", Toast.LENGTH_SHORT).show();
							return false;
						}
					}

					// 检查表单是否存在重叠时间段
					if (hasOverlap) {
						Toast.makeText(EditCourseActivity.this, "存在重叠的时间,请修改", Toast.LENGTH_SHORT).show();
						return false;
					}

					// 检查数据库是否存在重叠的time
					if (hasDatabaseConflict()) {
						Toast.makeText(EditCourseActivity.this, "存在重叠的课程,请删除后再添加", Toast.LENGTH_SHORT).show();
						return false;
					}

					new SaveCourseTask().execute();
				}
				break;
		}
		// Both successful branches fall through to here after starting their work.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The analytics agent's pause and resume calls are kept paired with the activity
		// lifecycle.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
