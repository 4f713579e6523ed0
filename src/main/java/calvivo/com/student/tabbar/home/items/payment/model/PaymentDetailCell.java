/*
 * Holds one row of a payment-detail list, where mCellType picks one of four row kinds and decides
 * which fields matter. Each constructor fixes the type and fills only the fields that kind uses;
 * the rest stay null, and mIsBorderBottom stays true unless the pay-row constructor sets it.
 */
package calvivo.com.student.tabbar.home.items.payment.model;

public class PaymentDetailCell {
    public static final int typeInfo = 0;
    public static final int typeTableTitle = 1;
    public static final int typeTableInfo = 2;
    public static final int typePay = 3;

    public int mCellType;
    public String mTitle;
    public String mContent;
    public String mCourseType;
    public String mCourseCount;
    public String mCourseAmount;
    public String mTextColor;
    public boolean mIsBorderBottom = true;


    /**
     * Sets only the type and leaves every text field null; typeTableTitle has no constructor of
     * its own, so it is built this way.
     */
    public PaymentDetailCell(int cellType) {
        this.mCellType = cellType;
    }

    // 基础
    public PaymentDetailCell(String aTitle, String aValue) {
        mCellType = typeInfo;
        mTitle = aTitle;
        mContent = aValue;
    }

    // 费用项目明细
    public PaymentDetailCell(String aTitle, String aCourseType, String aCourseCount, String aCourseAmount) {
        mCellType = typeTableInfo;
        mTitle = aTitle;
        mCourseType = aCourseType;
        mCourseCount = aCourseCount;
        mCourseAmount = aCourseAmount;
    }

    public PaymentDetailCell(String aTitle, String aContent, String aTextColor, boolean aIsBorderBottom) {
        mCellType = typePay;
        mTitle = aTitle;
        mContent = aContent;
        mTextColor = aTextColor;
        mIsBorderBottom = aIsBorderBottom;
    }
}
