/*
 * Recomputes talent-map grid positions for the selected review objects and saves them. The field
 * list added in onPreparePropertys is exactly what beginOperationTransaction reads, so both must
 * change together. Each object's dimension entries become a map from dimension ID to value. The
 * review activity ID from the operation option and these maps go to
 * ReviewTalentMapConfigApplicationService. The returned positions are written into the
 * "entryentity_mapbefore" rows, and all entities are then saved to "oatr_reviewobject" in the same
 * transaction.
 */
package kd.tdc.oatr.opplugin.activity.reviewobj;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.application.batchconfirm.activity.CalcPercentPositionFormService;
import kd.tdc.oatr.bussiness.application.service.ReviewTalentMapConfigApplicationService;
import kd.tdc.oatr.opplugin.validate.reviewobj.CalcPercentPositionValidator;

/**
 * 审核对象重新定位运算操作插件
 */
public final class CalcPercentPositionOp extends HRDataBaseOp {

	/**
	 * 审核对象读取的字段
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// 添加待加载的单据字段
		List<String> fieldKeys = e.getFieldKeys();
		// Without these keys the dimension and map-before entries would not be loaded, and the
		// position calculation below would find no data.
		fieldKeys.addAll(Lists.newArrayList("reviewstatus", // 审核状态
				"entryentity_dimension.dimension", // 维度
				"entryentity_dimension.dimensionvalue", // 维度值
				"entryentity_dimension.dimorigvalue", // 维度原值
				"entryentity_mapbefore.mapbeforekey", // 人才地图ID
				"entryentity_mapbefore.mapbeforevalue")); // 定位坐标
		e.setFieldKeys(fieldKeys);
	}

	/**
	 * 添加操作校验器
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new CalcPercentPositionValidator());
	}

	/**
	 * 操作执行前的表单处理
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		// Delegates the pre-transaction step to the form service, passing this plugin so the
		// service can act on the current operation.
		new CalcPercentPositionFormService().cancelOpBeforeExecuteOperationTransaction(e, this);
	}

	/**
	 * 事务开始时的逻辑处理
	 * 重新定位：重新计算定位位置
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);

		DynamicObject[] dataEntities = e.getDataEntities();
		if (dataEntities == null || dataEntities.length == 0) {
			return;
		}

		// 获取活动ID
		String activityIdStr = this.getOption().getVariableValue("reviewactivity");
		if (HRStringUtils.isEmpty(activityIdStr)) {
			return;
		}
		// The option must hold a decimal long; any other non-empty text makes parseLong throw
		// NumberFormatException and the operation fails.
		Long activityId = Long.parseLong(activityIdStr);

		// 构建审核对象维度数据Map
		// key: 审核对象ID, value: Map(维度ID -> 维度值)
		Map<String, Map<Long, Object>> personDimensionData = Maps.newHashMapWithExpectedSize(dataEntities.length);

		// 遍历所有选中的审核对象
		for (DynamicObject reviewObj : dataEntities) {
			long reviewObjId = reviewObj.getLong("id");

			// 获取该审核对象的所有维度
			DynamicObjectCollection dimEntry = reviewObj.getDynamicObjectCollection("entryentity_dimension");
			if (dimEntry == null || dimEntry.isEmpty()) {
				continue;
			}

			// 构建该审核对象的维度Map
			Map<Long, Object> dimValueMap = Maps.newHashMapWithExpectedSize(dimEntry.size());
			for (DynamicObject row : dimEntry) {
				// 获取维度
				DynamicObject dim = row.getDynamicObject("dimension");
				// A row without a dimension gets ID 0, which the check before the put then drops.
				long dimId = dim != null ? dim.getLong("id") : 0L;

				// 获取维度值：优先取维度值，为空时取原值
				String dimValue = row.getString("dimensionvalue");
				// Example: dimensionvalue "" and dimorigvalue "B" for dimension 5 gives the entry
				// 5 -> "B"; if both are empty the row is skipped.
				if (HRStringUtils.isEmpty(dimValue)) {
					dimValue = row.getString("dimorigvalue");
				}

				// 加入Map
				if (dimId > 0 && HRStringUtils.isNotEmpty(dimValue)) {
					dimValueMap.put(dimId, dimValue);
				}
			}

			if (!dimValueMap.isEmpty()) {
				// Objects with no usable dimension are left out, so they get no position result
				// and their map entries stay unchanged.
				personDimensionData.put(String.valueOf(reviewObjId), dimValueMap);
			}
		}

		// 如果没有数据，直接返回
		if (personDimensionData.isEmpty()) {
			return;
		}

		// 调用服务获取人才地图定位坐标
		ReviewTalentMapConfigApplicationService mapConfigService = new ReviewTalentMapConfigApplicationService();
		// Keys of the result match the string IDs built above, and each inner map goes from map ID
		// to position.
		Map<String, Map<Long, String>> talentMapGridPosition = mapConfigService.getTalentMapGridPosition(
				personDimensionData,
				activityId,
				true
		);

		// 遍历审核对象，写入定位坐标
		for (DynamicObject reviewObj : dataEntities) {
			long reviewObjId = reviewObj.getLong("id");
			Map<Long, String> positionInfo = talentMapGridPosition.get(String.valueOf(reviewObjId));

			if (positionInfo == null || positionInfo.isEmpty()) {
				continue;
			}

			// 获取"调整前"分录
			DynamicObjectCollection mapEntry = reviewObj.getDynamicObjectCollection("entryentity_mapbefore");

			// 遍历定位结果，更新或新增调整前定位信息
			for (Map.Entry<Long, String> posEntry : positionInfo.entrySet()) {
				// The map ID is turned into a string because "mapbeforekey" stores it as text, and
				// the match below uses string equality.
				String mapId = String.valueOf(posEntry.getKey());
				String positionValue = posEntry.getValue();
				if (HRStringUtils.isEmpty(positionValue)) {
					continue;
				}

				// 查找是否已存在该键的分录
				boolean found = false;
				// Upsert by key: only the first row with the same key is updated, so existing
				// duplicates keep their old values.
				for (DynamicObject mapRow : mapEntry) {
					if (mapId.equals(mapRow.getString("mapbeforekey"))) {
						// 更新已有分录
						mapRow.set("mapbeforevalue", positionValue);
						found = true;
						break;
					}
				}

				// 如果不存在，新增分录
				if (!found) {
					// New rows are added only for map IDs not yet present; rows for map IDs
					// missing from the result are never removed.
					DynamicObject newRow = mapEntry.addNew();
					newRow.set("mapbeforekey", mapId);
					newRow.set("mapbeforevalue", positionValue);
				}
			}
		}

		// 保存数据
		new HRBaseServiceHelper("oatr_reviewobject").save(dataEntities);
	}

}
