/*
 * Holds one account version used when a manual tally bill is checked on submit: its id, number,
 * owning account table, and the start and end dates that bound the version, with only getters and
 * setters and no logic.
 */
package kd.fi.fr.dto;

import java.util.Date;

/**
 * 手工记账单提交校验用的科目版本信息
 */
public class ManualTallyBillSubmitAccountDTO {
    private Long id;
    private String number;
    private Long accountTableId;
    /**
     * Nothing here checks that startDate precedes endDate or that either date is set.
     */
    private Date startDate;
    private Date endDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(Long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
