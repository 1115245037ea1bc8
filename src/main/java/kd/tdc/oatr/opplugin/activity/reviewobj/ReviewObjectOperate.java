/*
 * Shared default checks for review-object operations. getDataExistMap fetches a deletion flag for
 * every selected object id in one call, and validateDataDelete looks up a single entity in that
 * map to decide whether to report it as gone.
 */
package kd.tdc.oatr.opplugin.activity.reviewobj;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewObjectService;

public interface ReviewObjectOperate {

    /**
     * 需要校验选中行的参评对象数据是否已被删除
     * @param dataEntity - 操作选中的行的参评对象数据
     * @param reviewObjExistMap - 所有选中参评对象的存在状态
     * @return - 数据已不存在时返回提示信息，否则返回 null
     */
    default String validateDataDelete(DynamicObject dataEntity, Map<Long, Boolean> reviewObjExistMap) {
        // Only an entry of false passes. Either true or a missing id returns the refresh-page
        // message, so an object absent from the map is treated as deleted.
        long reviewObjId = dataEntity.getLong("id");
        Boolean objExist = reviewObjExistMap.get(reviewObjId);
        // 有记录且值为 false 时，数据仍存在，校验通过
        if (!Objects.isNull(objExist) && !objExist) {
            return null;
        }
        return ResManager.loadKDString( "数据已不存在，无法继续操作，请刷新页面。",
                "ReviewObjectOperate_0", "tdc-oatr-opplugin");
    }

    default Map<Long, Boolean> getDataExistMap(ExtendedDataEntity[] dataEntities) {
        List<Long> reviewObjIds = Arrays.stream(dataEntities)
                .map(obj -> obj.getDataEntity().getLong("id"))
                .collect(Collectors.toList());
        ReviewObjectService reviewObjService = new ReviewObjectService();
        return reviewObjService.listReviewObjectIsDelete(reviewObjIds);
    }
}
