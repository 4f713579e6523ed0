package calvivo.com.student.tabbar.home.items.homework.model.content;

import java.util.List;

/**
 * One entry of the homework conversation: mType 1 is the homework side (the homework itself and
 * the teacher's replies), 0 the student's side; it picks the row layout in ContentAdapter.
 */
public class HomeworkContentData {
    public int             mType;
    public String          mDate;
    public String          mContentText;
    public List<MediaData> mImageList;

    public HomeworkContentData( int type, String date, String text, List<MediaData> imageList ) {
        mType        = type;
        mDate        = date;
        mContentText = text;
        // The list is kept as given, not copied, so later changes to it show in this entry.
        mImageList   = imageList;
    }
}
