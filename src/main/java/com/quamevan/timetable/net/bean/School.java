package com.quamevan.timetable.net.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A school from get_school.php. type 0 imports through the server's login form, 1 through the
 * school's own page in a WebView, -1 is not supported yet. Parcelable so that fragments can carry
 * it in their arguments.
 */
public class School implements Parcelable {
    public String name;
    public String url;
    public String code;
    public int type;
    public String info;     //WebView 导入方式的说明
    public String frame;    //取得课表 HTML 的 JavaScript 表达式，可为空

    public School() {
    }

    protected School(Parcel in) {
        name = in.readString();
        url = in.readString();
        code = in.readString();
        type = in.readInt();
        info = in.readString();
        frame = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(url);
        dest.writeString(code);
        dest.writeInt(type);
        dest.writeString(info);
        dest.writeString(frame);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<School> CREATOR = new Creator<School>() {
        @Override
        public School createFromParcel(Parcel in) {
            return new School(in);
        }

        @Override
        public School[] newArray(int size) {
            return new School[size];
        }
    };
}
