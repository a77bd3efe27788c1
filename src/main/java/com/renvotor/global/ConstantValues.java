/*
 * Holds the server action addresses, the string keys and the integer codes shared across the app.
 * Every action address is built by appending a path to zhgm_web once, when the class is first
 * loaded, so the zhgm_web system property only takes effect if it is set before that. The
 * update-check address is a fixed string and ignores the property.
 */
package com.renvotor.global;

/**
 * get_new_user_info and find_user_by_account resolve to the same action path, so changing one path
 * does not move the other. logout is the request code the profile page passes when it starts
 * SettingActivity for a result, so whatever handles that result must compare against this same
 * value. NOTICE_UPDATE and notice_message are plain distinct integers, and code that switches on
 * them depends only on their values staying different.
 */
public class ConstantValues {

	//各种不同的网络地址，全部抽取到此处，便于后期的修改；系统属性zhgm_web可替换服务器地址
	public static final String zhgm_web=System.getProperty("zhgm_web", "http://www.campus-server.example:8080/zhgm_web");

	//登录地址
	public static final String login_url=zhgm_web+"/UserAction_login.action";

	//注册地址
	public static final String regist_url=zhgm_web+"/UserAction_registerUser.action";

	/**
	 * 更改学生宿舍的Servlet
	 */
	public static final String update_user_dorm=zhgm_web+"/UserAction_modifyUserDorm.action";

	/**
	 * 更新用户信息的Servlet
	 */
	public static final String get_new_user_info=zhgm_web+"/UserAction_findUserByAccount.action";
	/**
	 * 检测更新的地址
	 */
	public static final String check_update_json = "http://www.campus-server.example:8080/zhgm_update.json";

	/**
	 * 根据学号生成验证码
	 */
	public static final String send_request_generate_validatecode = zhgm_web + "/UserAction_generateValidateCodeByAccount.action";

	/**
	 * 根据学号找到用户
	 */
	public static final String find_user_by_account = zhgm_web+ "/UserAction_findUserByAccount.action";

	/**
	 * 修改密码
	 */
	public static final String modify_password_url = zhgm_web + "/UserAction_modifyPassword.action";

	/**
	 * 设置标志位,是否是第一次登陆应用
	 */
	public static final String is_first_enter = "is_first_enter";

	/**
	 * 存储登陆用户的键值对
	 */
	public static final String login_user_json = "login_user_json";

	/**
	 * 存储登陆用户信息的键值对
	 */
	public static final String login_user_info = "login_user_info";

	/**
	 * 左侧菜单栏的标记
	 */
	public static final String tag_left_menu = "tag_left_menu";

	/**
	 * 主页布局标记
	 */
	public static final String tag_main_content = "tag_main_content";

	/**
	 * 获取宿舍分数的网络地址
	 */
	public static final String get_dormitory_score = zhgm_web + "/DormScoreAction_findDormScoreListByDormId.action";

	/**
	 * 根据宿舍号和楼层查找宿舍
	 */
	public static final String get_dorm = zhgm_web + "/DormitoryAction_findDormitoryByDormNumAndDormFloor.action";

	/**
	 * 标志位,用户有没有第一次选宿舍
	 */
	public static final String is_select_dorm = "is_select_dorm";

	/**
	 * 标志位，是否是第一次打开软件
	 */
	public static final String is_first_open_soft = "is_first_open_soft";

	/**
	 * 存储宿舍信息的键值对
	 */
	public static final String local_dorm_json = "local_dorm_json";

	/**
	 * 记录是否第一次加载宿舍评测
	 */
	public static final String is_load_socre = "is_load_socre";

	/**
	 * 记录评测的字符串
	 */
	public static final String is_load_socre_str = "is_load_socre_str";

	/**
	 * 保存宿舍评测到网络的地址
	 */
	public static final String save_dorm_score = zhgm_web + "/DormScoreAction_saveDormScore.action";

	/**
	 * 是否登陆
	 */
	public static final String is_login = "is_login";

	/**
	 * 得到各大宿舍划分的网络地址
	 */
	public static final String findDorm_ScoreExcellent_And_Fail = zhgm_web+"/DormScoreAction_findDormScoreExcellentAndFail.action";

	/**
	 * 得到通知的地址
	 */
	public static final String init_notice = zhgm_web+"/NoticeAction_getNotice.action";

	/**
	 * 记录得到的通知的文本
	 */
	public static String GRANTE_NOTICE = "grante_notice";

	/**
	 * 通知消息的标记位
	 */
	public static final int NOTICE_UPDATE = 2;

	/**
	 * 检测更新的标记位
	 */
	public static final int notice_message = 1;

	/**
	 * 通知消息文本的键值对字符串
	 */
	public static final String notice_message_name = "notice_message_name";

	/**
	 * 注销用户的Code
	 */
	public static final int logout = 666;


}
