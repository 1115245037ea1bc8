package kd.tdc.oatr.bussiness.application.service;

import java.util.List;

/**
 * 校准会应用服务
 */
public class CalibrateSessionApplicationService {

    public void updateCalibrateSessionPersonNum(List<Long> sessionIds) {
        throw new UnsupportedOperationException("issue 4");
    }

    public boolean validateWaitStartTalentMap(long sessionId) {
        throw new UnsupportedOperationException("issue 5");
    }
}
