-- The help desk's schema (MySQL dialect, MariaDB 10.11): every table and column the tree's SQL uses.
-- Loaded by scripts/db.sh; each statement may run again on an existing database.

-- ---- shared base (com.common) ----

-- ---- customers, users, groups, organizations, preferences, dashboard, canned replies, reports ----

-- ---- tickets ----

-- ---- desktop (com.allarel) ----
