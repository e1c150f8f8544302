/*
 * Names every analytics event the app records; each one goes to Analytics.Tracker.logEvent, which
 * keeps it in memory and logs it by its constant name.
 */
package analytics;

/**
 * Constants are grouped by screen, with the screen or control first, and each _NoChange constant
 * follows the tab event of the same name.
 */
public enum AnalyticsEvent {
    // course schedule and search
    CourseList_Search,
    CourseList_Today,
    CourseList_DateSelector,
    CourseList_Reload,
    CourseMain_SearchBtnClass,
    CourseMain_SearchBtnTrainer,
    CourseMain_SearchBtnTime,
    // my account
    My_Tab_AccountDetail,
    My_Tab_AccountDetail_NoChange,
    My_Tab_MyBooking,
    My_Tab_MyBooking_NoChange,
    AccountDetail_LogoutBtn,
    AccountDetail_LogoutBtnYes,
    AccountDetail_LogoutBtnNo,
    AccountDetail_ActivityLogBtn,
    AccountDetail_EditProfileBtn,
    AccountDetail_Reload,
    AccountDetail_VoidedTicketList,
    VoidedTicket_Close,
    MyBooking_Today,
    MyBooking_Date,
    MyBooking_Reload,
    MyBooking_BookedCourseCard,
    // about
    About_Tab_Store,
    About_Tab_Store_NoChange,
    About_Tab_Class,
    About_Tab_Class_NoChange,
    About_Tab_Teacher,
    About_Tab_Teacher_NoChange,
    StoreInfo_Reload,
    StoreInfo_StoreInfoCard,
    TrainerInfo_Reload,
    TrainerInfo_TrainerInfoCard,
    PrivacyPolicy,
    PrivacyPolicy_Close
}
