/*
 * Plain data holder for member details; every field is public and may stay null.
 */
package jp.or.evnedor.tracker;

/**
 * 会員情報
 */
public class MemberInfo {
    public String memberId;
    public String memberType;
    public String memberFamilyType;
    public String jisAddressCode;
    public String contractType;
    public String gender;
    public Integer age;
}
