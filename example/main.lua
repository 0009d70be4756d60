-- A short app using the plug-in: it shows each kind of ad once it has loaded.
local revmob = require "plugin.revmob"

local function listener(event)
	print(string.format("event %s: phase=%s type=%s placementId=%s isError=%s response=%s",
		event.name, tostring(event.phase), tostring(event.type), tostring(event.placementId),
		tostring(event.isError), tostring(event.response)))

	if event.phase == "init" then
		revmob.setUserDetails({ gender = "female", userAgeRange = { min = 18, max = 35 },
			userBirthday = { year = 1990, month = 5, day = 17 }, userInterests = { "games", "music" } })
		revmob.load("banner", "banner-1")
		revmob.load("interstitial", "interstitial-1")
		revmob.load("rewardedVideo", "video-1")
	elseif event.phase == "loaded" and revmob.isLoaded(event.placementId) then
		print("isLoaded " .. event.placementId)
		revmob.show(event.placementId, { yAlign = "bottom" })
	elseif event.phase == "displayed" and event.type == "banner" then
		revmob.hide(event.placementId)
	end
end

revmob.init(listener, { appId = "example-app-id" })
