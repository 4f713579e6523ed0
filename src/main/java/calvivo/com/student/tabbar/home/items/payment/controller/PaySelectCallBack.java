package calvivo.com.student.tabbar.home.items.payment.controller;

/**
 * 订单支付选择弹出框
 */
public interface PaySelectCallBack {
	/**
	 * 支付列表单选回调接口
	 */
	public void onPaySelectClickItem(PaySelectDialog dialog,String payID);

}
